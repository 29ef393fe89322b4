// Stand-in for a Minecraft server, not a real one: loads the plug-in that plugin.yml names from the classpath,
// takes typed console lines (join NAME [ADDRESS], quit NAME, NAME /COMMAND ARGS, stop, or a console command)
// and runs the scheduler, 20 ticks a second. Start it with: mvn -q compile exec:java
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager {
    final Map<String, Player> players = new LinkedHashMap<>();
    final FileConfiguration usercache;
    final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };
    private final File folder;
    private final PrintStream out;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final JavaPlugin plugin;
    private long currentTick;
    private boolean running = true;

    public StandInServer(File folder, PrintStream out) throws ReflectiveOperationException {
        this.folder = folder;
        this.out = out;
        Bukkit.server = this;
        usercache = YamlConfiguration.loadConfiguration(new File(folder, "usercache.yml"));
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        ((Map<?, ?>) description.get("commands")).keySet().forEach(name -> commands.put(String.valueOf(name), new PluginCommand()));
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), commands);
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            Scanner in = new Scanner(System.in);
            while (in.hasNextLine()) {
                lines.add(in.nextLine());
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            for (String line; server.running && (line = lines.poll()) != null; ) {
                try {
                    server.console(line);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            server.tick();
            Thread.sleep(50);
        }
    }

    public void console(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "" -> { }
            case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
            case "quit" -> players.remove(words[1].toLowerCase());
            case "stop" -> {
                plugin.onDisable();
                running = false;
            }
            default -> {
                Player player = players.get(words[0].toLowerCase());
                if (words.length == 1 || !words[1].startsWith("/")) {
                    dispatchCommand(console, line.trim());
                } else if (player == null) {
                    out.println(words[0] + " is not online");
                } else {
                    dispatchCommand(player, String.join(" ", words).substring(words[0].length() + 2));
                }
            }
        }
    }

    private void join(String name, String address) throws Exception {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Person player = new Person(id, name, new InetSocketAddress(address, 25565));
        players.put(name.toLowerCase(), player);
        usercache.set(id.toString(), name);
        usercache.save(new File(folder, "usercache.yml"));
        PlayerJoinEvent event = new PlayerJoinEvent(player);
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                // Only handlers taking exactly a PlayerJoinEvent run, in registration order, with
                // none of Bukkit's event priorities.
                if (method.isAnnotationPresent(EventHandler.class)
                        && Arrays.equals(method.getParameterTypes(), new Class<?>[] {PlayerJoinEvent.class})) {
                    method.invoke(listener, event);
                }
            }
        }
    }

    boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            // An unknown command is echoed with its sender and gives false, whereas Bukkit tells
            // the sender the command is unknown.
            out.println("[" + (sender instanceof Player player ? player.getName() : "console") + "] " + commandLine);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public BukkitTask schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, currentTick + Math.max(delay, 1), period);
        tasks.add(task);
        return task;
    }

    public void tick() {
        currentTick++;
        for (Task task : List.copyOf(tasks)) {
            long since = currentTick - task.start();
            if (since == 0 || since > 0 && task.period() > 0 && since % task.period() == 0) {
                task.runnable().run();
            }
        }
        tasks.removeIf(task -> task.period() == 0 && task.start() <= currentTick);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plug-in argument is ignored, unlike Bukkit, which rejects a plug-in that is not
        // enabled.
        listeners.add(listener);
    }

    private record Task(Runnable runnable, long start, long period) implements BukkitTask {
    }

    final class Person implements Player {
        private final UUID id;
        private final String name;
        private final InetSocketAddress address;

        Person(UUID id, String name, InetSocketAddress address) {
            this.id = id;
            this.name = name;
            this.address = address;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        @Override
        public boolean isOnline() {
            return players.containsValue(this);
        }

        @Override
        public void sendMessage(String message) {
            if (isOnline()) {
                out.println("[" + name + "] " + message);
            }
        }

        @Override
        public boolean hasPermission(String name) {
            // Players hold no permission at all here, whereas Bukkit grants operators and
            // configured permissions.
            return false;
        }
    }
}
