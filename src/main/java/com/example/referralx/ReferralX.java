/*
 * Runs a referral system for a Bukkit server: players get six-character codes, others redeem them,
 * and rewards are paid as console commands taken from config. All per-player state lives in one
 * YAML file keyed by UUID string. It is loaded once in onEnable and written back through
 * saveReferralData after each change. /refer either pays rewards at once or marks the referred
 * player for a delayed check, which a once-a-minute timer resolves after the configured play time.
 * Rewards owed to offline players are queued as finished command strings and dispatched on their
 * next join or by /referraladmin giveawards.
 */
package com.example.referralx;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Acts as both the plugin and its own join listener; the command executors are inner classes so
 * they all read and write the same referralData instance.
 */
public class ReferralX extends JavaPlugin implements Listener {

    /**
     * Top-level keys of referralData are player UUID strings; edits are persisted only by
     * saveReferralData(), which onDisable also calls, so unsaved edits are written on a clean
     * shutdown.
     */
    private File referralDataFile;
    private FileConfiguration referralData;
    /**
     * Used only by generateReferralCode.
     */
    private Random random = new Random();
    private Map<String, Long> playerJoinTimes = new HashMap<>();

    /**
     * The data file is loaded before listeners, commands and the timer are registered because
     * every one of them reads referralData straight away.
     */
    @Override
    public void onEnable() {
        // Save default config
        saveDefaultConfig();

        // Initialize referral data file
        referralDataFile = new File(getDataFolder(), "referralData.yml");
        // If creation fails the error is only logged and enabling continues, so referralData
        // starts empty and later saves try to write the same file again.
        if (!referralDataFile.exists()) {
            try {
                referralDataFile.createNewFile();
            } catch (IOException e) {
                getLogger().severe("Could not create referralData.yml!");
                e.printStackTrace();
            }
        }
        // A missing or empty file yields an empty configuration, so first startup needs no special
        // case.
        referralData = YamlConfiguration.loadConfiguration(referralDataFile);

        // Register events
        getServer().getPluginManager().registerEvents(this, this);

        // Register commands
        getCommand("referral").setExecutor(new ReferralCommand());
        // Each command name must be declared in plugin.yml, otherwise getCommand returns null and
        // setExecutor throws during enable.
        getCommand("refer").setExecutor(new ReferCommand());
        getCommand("referraladmin").setExecutor(new ReferralAdminCommand());
        getCommand("referraltop").setExecutor(new ReferralTopCommand());

        // Start reward check task
        startRewardCheckTask();

        getLogger().info("ReferralX has been enabled!");
    }

    /**
     * Final save so changes made since the last explicit save are not lost at shutdown.
     */
    @Override
    public void onDisable() {
        // Save referral data
        saveReferralData();
        getLogger().info("ReferralX has been disabled!");
    }

    /**
     * Starts each player's play-time clock and delivers any rewards queued while they were
     * offline.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String uuid = player.getUniqueId().toString();

        // Track first join time for the required play time
        if (!referralData.contains(uuid + ".firstJoin")) {
            // Recorded only once, so the delayed-reward clock runs from the first join the plugin
            // saw, not from when /refer was used; a player who joined three hours before
            // referring, with requiredPlayTimeHours 1, becomes eligible at the next timer tick.
            referralData.set(uuid + ".firstJoin", System.currentTimeMillis());
            saveReferralData();
        }

        // Check for pending rewards
        checkAndGivePendingRewards(player);
    }

    /**
     * The list is read now and captured by the task, so the commands dispatched are the ones
     * queued at join time.
     */
    private void checkAndGivePendingRewards(Player player) {
        String uuid = player.getUniqueId().toString();
        List<String> pendingRewards = referralData.getStringList(uuid + ".pendingRewards");

        if (!pendingRewards.isEmpty()) {
            // Schedule reward giving after a short delay (to ensure player is fully loaded)
            new BukkitRunnable() {
                @Override
                public void run() {
                    // Queued commands already have %player% and %milestone% replaced when they
                    // were stored, so they run exactly as saved.
                    for (String cmd : pendingRewards) {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                    }
                    // Setting the path to null removes it, so handleInfo reports no pending
                    // rewards afterwards and a later join finds an empty list.
                    referralData.set(uuid + ".pendingRewards", null);
                    saveReferralData();

                    // Get configurable message
                    String message = getMessage("pendingRewardsReceived");
                    player.sendMessage(message);
                }
            }.runTaskLater(this, 20L); // 1 second delay
        }
    }

    /**
     * Runs on the main server thread, so the timer shares referralData with commands and events
     * without locking.
     */
    private void startRewardCheckTask() {
        // Check pending rewards every minute
        new BukkitRunnable() {
            @Override
            public void run() {
                // First run is immediate (delay 0) and repeats every 1200 ticks, one minute at 20
                // ticks per second.
                checkPendingRewards();
            }
        }.runTaskTimer(this, 0L, 1200L);
    }

    /**
     * Only records that /refer marked with pendingRewardCheck are considered; others are skipped.
     */
    private void checkPendingRewards() {
        for (String uuid : referralData.getKeys(false)) {
            if (referralData.contains(uuid + ".pendingRewardCheck")) {
                long lastCheck = referralData.getLong(uuid + ".pendingRewardCheck");
                // A missing firstJoin defaults to now, giving zero elapsed time, so such a record
                // waits until a join records the real value.
                long firstJoin = referralData.getLong(uuid + ".firstJoin", System.currentTimeMillis());
                // Example: requiredPlayTimeHours 2 gives 2 * 60 * 60 * 1000 = 7,200,000 ms. The
                // referred player must also be online; otherwise the mark stays and is rechecked
                // each minute.
                long requiredTime = getConfig().getLong("requiredPlayTimeHours", 1) * 60 * 60 * 1000; // Convert hours to milliseconds

                // Check if required play time has passed and the referred player is online to receive the rewards
                if (System.currentTimeMillis() - firstJoin >= requiredTime && Bukkit.getPlayer(UUID.fromString(uuid)) != null) {
                    // Process the reward
                    String referrerUUID = referralData.getString(uuid + ".referredBy");
                    // Without a referredBy entry the mark is still cleared below, so no rewards
                    // are paid for that record.
                    if (referrerUUID != null) {
                        // Give rewards
                        processDelayedRewards(uuid, referrerUUID);
                    }

                    // Mark as completed
                    referralData.set(uuid + ".pendingRewardCheck", null);
                    // The mark is removed only here, so each referral passes through
                    // processDelayedRewards once.
                    saveReferralData();
                }
            }
        }
    }

    /**
     * Called from the timer once play time has passed; referralsMade was already incremented when
     * /refer ran, so the milestone check below sees the up-to-date count.
     */
    private void processDelayedRewards(String referredUUID, String referrerUUID) {
        Player referred = Bukkit.getPlayer(UUID.fromString(referredUUID));
        Player referrer = Bukkit.getPlayer(UUID.fromString(referrerUUID));

        // Execute rewards
        if (referred != null && referred.isOnline()) {
            // A null or offline referrer is handled inside executeRewardCommands by queueing the
            // referrer's commands in pendingRewards.
            executeRewardCommands(referred, referrer, referrerUUID);
            String message = getMessage("pendingRewardsReceived");
            referred.sendMessage(message);
        }

        if (referrer != null && referrer.isOnline()) {
            // Falls back to the offline player's name; String.valueOf turns a null name into the
            // text "null" so replace does not throw.
            String referredName = referred != null ? referred.getName()
                    : Bukkit.getOfflinePlayer(UUID.fromString(referredUUID)).getName();
            String message = getMessageWithoutPrefix("referralReceived")
                    .replace("%player%", String.valueOf(referredName));
            referrer.sendMessage(message);
        }

        // Check milestone rewards
        checkMilestoneRewards(referrerUUID);
    }

    /**
     * Pays every configured milestone that referralsMade has reached and that is not yet in
     * completedMilestones. Example: milestones [5, 10], referralsMade 10, completed ["5"] pays
     * only 10. Milestones are stored as strings, so each is paid once per player record until an
     * admin reset clears it.
     */
    private void checkMilestoneRewards(String referrerUUID) {
        int referralsMade = referralData.getInt(referrerUUID + ".referralsMade", 0);
        List<Integer> milestones = getConfig().getIntegerList("milestones.referralCounts");
        List<String> completedMilestones = referralData.getStringList(referrerUUID + ".completedMilestones");

        for (int milestone : milestones) {
            if (referralsMade >= milestone && !completedMilestones.contains(String.valueOf(milestone))) {
                // Give milestone reward
                List<String> milestoneCommands = getConfig().getStringList("milestoneRewards." + milestone);
                Player referrer = Bukkit.getPlayer(UUID.fromString(referrerUUID));

                if (referrer != null && referrer.isOnline()) {
                    for (String cmd : milestoneCommands) {
                        cmd = cmd.replace("%player%", referrer.getName())
                                .replace("%milestone%", String.valueOf(milestone));
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                    }
                    String message = getMessageWithoutPrefix("milestoneReached")
                            .replace("%milestone%", String.valueOf(milestone));
                    referrer.sendMessage(message);
                } else {
                    // Add to pending rewards
                    List<String> pendingRewards = referralData.getStringList(referrerUUID + ".pendingRewards");
                    for (String cmd : milestoneCommands) {
                        cmd = cmd.replace("%player%", Bukkit.getOfflinePlayer(UUID.fromString(referrerUUID)).getName())
                                .replace("%milestone%", String.valueOf(milestone));
                        pendingRewards.add(cmd);
                    }
                    referralData.set(referrerUUID + ".pendingRewards", pendingRewards);
                }

                // Mark milestone as completed
                completedMilestones.add(String.valueOf(milestone));
                referralData.set(referrerUUID + ".completedMilestones", completedMilestones);
                saveReferralData();
            }
        }
    }

    /**
     * Writes the whole file synchronously on the calling thread; a failed write is only logged and
     * the in-memory data is kept.
     */
    private void saveReferralData() {
        try {
            referralData.save(referralDataFile);
        } catch (IOException e) {
            getLogger().severe("Could not save referralData.yml!");
            e.printStackTrace();
        }
    }

    /**
     * A missing message falls back to its own key, e.g. "invalidCode" is shown literally. & colour
     * codes in both prefix and message are converted to Minecraft formatting codes.
     */
    private String getMessage(String key) {
        String prefix = getConfig().getString("messages.prefix", "&6[ReferralX] &r");
        String message = getConfig().getString("messages." + key, key);
        return ChatColor.translateAlternateColorCodes('&', prefix + message);
    }

    /**
     * Same key fallback and colour conversion as getMessage, without the prefix.
     */
    private String getMessageWithoutPrefix(String key) {
        String message = getConfig().getString("messages." + key, key);
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * referred must be non-null because its name is read unconditionally; both callers pass a
     * player known to be online. Only %player% is substituted in these reward commands.
     */
    private void executeRewardCommands(Player referred, Player referrer, String referrerUUID) {
        List<String> referredCommands = getConfig().getStringList("rewards.referredPlayer");
        List<String> referrerCommands = getConfig().getStringList("rewards.referrer");

        // Execute commands for referred player (always online)
        for (String cmd : referredCommands) {
            cmd = cmd.replace("%player%", referred.getName());
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        }

        // Execute commands for referrer
        if (referrer != null && referrer.isOnline()) {
            for (String cmd : referrerCommands) {
                cmd = cmd.replace("%player%", referrer.getName());
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            }
        } else {
            // Store for later if offline
            List<String> pendingRewards = referralData.getStringList(referrerUUID + ".pendingRewards");
            String referrerName = Bukkit.getOfflinePlayer(UUID.fromString(referrerUUID)).getName();
            for (String cmd : referrerCommands) {
                cmd = cmd.replace("%player%", referrerName);
                pendingRewards.add(cmd);
            }
            referralData.set(referrerUUID + ".pendingRewards", pendingRewards);
            saveReferralData();
        }
    }

    /**
     * Draws 6 characters from 36 symbols, giving 36^6 = 2,176,782,336 possible codes. Each attempt
     * scans every record and redraws on a collision, so the result never matches any stored code.
     */
    private String generateReferralCode() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder code = new StringBuilder();
        boolean isUnique = false;

        while (!isUnique) {
            code = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                code.append(chars.charAt(random.nextInt(chars.length())));
            }

            // Check if code is unique
            isUnique = true;
            for (String uuid : referralData.getKeys(false)) {
                if (referralData.isSet(uuid + ".code")) {
                    if (referralData.getString(uuid + ".code").equals(code.toString())) {
                        isUnique = false;
                        break;
                    }
                }
            }
        }

        return code.toString();
    }

    /**
     * True if either player's referredBy points at the other. Example: if B was referred by A, A
     * cannot then redeem B's code.
     */
    private boolean areMutuallyReferred(String uuid1, String uuid2) {
        String referredBy1 = referralData.getString(uuid1 + ".referredBy");
        String referredBy2 = referralData.getString(uuid2 + ".referredBy");

        return (referredBy1 != null && referredBy1.equals(uuid2)) ||
                (referredBy2 != null && referredBy2.equals(uuid1));
    }

    /**
     * Returns true when the referral is allowed. With enableIPCheck off, every referral passes.
     */
    private boolean checkIPRestriction(Player player, String referrerUUID) {
        if (!getConfig().getBoolean("enableIPCheck", false)) {
            return true;
        }

        String playerIP = player.getAddress().getAddress().getHostAddress();
        Player referrer = Bukkit.getPlayer(UUID.fromString(referrerUUID));

        if (referrer != null && referrer.isOnline()) {
            // An online referrer is compared by their current address text as returned by
            // getHostAddress.
            String referrerIP = referrer.getAddress().getAddress().getHostAddress();
            return !playerIP.equals(referrerIP);
        }

        // Check stored IPs if referrer is offline
        String storedIP = referralData.getString(referrerUUID + ".lastIP");
        return storedIP == null || !playerIP.equals(storedIP);
    }

    // Command: /referral
    private class ReferralCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(getMessage("onlyPlayers"));
                return true;
            }

            Player player = (Player) sender;
            String uuid = player.getUniqueId().toString();

            // Store IP for future checks
            if (getConfig().getBoolean("enableIPCheck", false)) {
                // This update is saved only through the next saveReferralData call, which the else
                // branch makes immediately.
                referralData.set(uuid + ".lastIP", player.getAddress().getAddress().getHostAddress());
            }

            if (referralData.isSet(uuid + ".code")) {
                // Player already has a code
                String code = referralData.getString(uuid + ".code");
                int referralsMade = referralData.getInt(uuid + ".referralsMade", 0);

                player.sendMessage(getMessageWithoutPrefix("existingCode")
                        .replace("%code%", code));
                // The count is appended directly after the configured text, so that message needs
                // its own trailing space or separator.
                player.sendMessage(getMessageWithoutPrefix("successfulReferralsText") + referralsMade);
            } else {
                // Generate new code
                String code = generateReferralCode();
                referralData.set(uuid + ".code", code);
                // Initialises the counter so the leaderboard, info and limit checks read 0 instead
                // of relying on defaults.
                referralData.set(uuid + ".referralsMade", 0);
                saveReferralData();

                player.sendMessage(getMessageWithoutPrefix("newCode").replace("%code%", code));
                player.sendMessage(getMessageWithoutPrefix("shareCodeText"));
            }

            return true;
        }
    }

    // Command: /refer <code>
    private class ReferCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(getMessage("onlyPlayers"));
                return true;
            }

            Player player = (Player) sender;
            String uuid = player.getUniqueId().toString();

            // Check if player has already been referred
            if (referralData.getBoolean(uuid + ".hasBeenReferred", false)) {
                player.sendMessage(getMessage("alreadyReferred"));
                return true;
            }

            if (args.length != 1) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                        getConfig().getString("messages.referUsageText", "&cUsage: /refer <code>")));
                return true;
            }

            // Generated codes use only uppercase letters and digits, so upper-casing makes input
            // case-insensitive.
            String code = args[0].toUpperCase();

            // Find referrer with this code
            String referrerUUID = null;
            // Linear scan over all records; codes are unique, so the first match is the only one.
            for (String id : referralData.getKeys(false)) {
                if (referralData.isSet(id + ".code") &&
                        referralData.getString(id + ".code").equals(code)) {
                    referrerUUID = id;
                    break;
                }
            }

            if (referrerUUID == null) {
                player.sendMessage(getMessage("invalidCode"));
                return true;
            }

            // Check if trying to use own code
            if (referrerUUID.equals(uuid)) {
                player.sendMessage(getMessage("cannotUseSelf"));
                return true;
            }

            // Check if mutually referred
            if (areMutuallyReferred(uuid, referrerUUID)) {
                player.sendMessage(getMessage("mutualReferralBlocked"));
                return true;
            }

            // Check IP restriction
            if (!checkIPRestriction(player, referrerUUID)) {
                player.sendMessage(getMessage("ipRestriction"));
                return true;
            }

            // Check max referrals
            int maxReferrals = getConfig().getInt("maxReferralsPerPlayer", 10);
            int referralsMade = referralData.getInt(referrerUUID + ".referralsMade", 0);

            if (referralsMade >= maxReferrals) {
                player.sendMessage(getMessage("maxReferralsReached"));
                return true;
            }

            // Process referral
            referralData.set(uuid + ".hasBeenReferred", true);
            referralData.set(uuid + ".referredBy", referrerUUID);
            referralData.set(referrerUUID + ".referralsMade", referralsMade + 1);

            // Store referred player for tracking
            List<String> referred = referralData.getStringList(referrerUUID + ".referredPlayers");
            referred.add(uuid);
            referralData.set(referrerUUID + ".referredPlayers", referred);

            // Check if we need delayed rewards
            long requiredTime = getConfig().getLong("requiredPlayTimeHours", 1); // hours
            if (requiredTime > 0) {
                // Store for delayed processing
                referralData.set(uuid + ".pendingRewardCheck", System.currentTimeMillis());

                player.sendMessage(getMessage("referralSuccess"));
                player.sendMessage(getMessageWithoutPrefix("rewardsDelayed")
                        .replace("%hours%", String.valueOf(requiredTime)));

                // Notify referrer
                Player referrer = Bukkit.getPlayer(UUID.fromString(referrerUUID));
                if (referrer != null && referrer.isOnline()) {
                    referrer.sendMessage(getMessageWithoutPrefix("referralReceived")
                            .replace("%player%", player.getName()));
                    referrer.sendMessage(getMessageWithoutPrefix("rewardsDelayed")
                            .replace("%hours%", String.valueOf(requiredTime)));
                }
            } else {
                // Give rewards immediately
                Player referrer = Bukkit.getPlayer(UUID.fromString(referrerUUID));
                executeRewardCommands(player, referrer, referrerUUID);

                player.sendMessage(getMessage("referralSuccess"));
                if (referrer != null && referrer.isOnline()) {
                    referrer.sendMessage(getMessageWithoutPrefix("referralReceived")
                            .replace("%player%", player.getName()));
                }

                // Check milestones
                checkMilestoneRewards(referrerUUID);
            }

            // One save covers all the sets above; executeRewardCommands and checkMilestoneRewards
            // may also have saved partway through.
            saveReferralData();
            return true;
        }
    }

    // Command: /referraltop
    private class ReferralTopCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // Create a map of player names to referral counts
            Map<String, Integer> referralCounts = new HashMap<>();

            for (String uuid : referralData.getKeys(false)) {
                int referrals = referralData.getInt(uuid + ".referralsMade", 0);
                if (referrals > 0) {
                    String playerName = Bukkit.getOfflinePlayer(UUID.fromString(uuid)).getName();
                    // Keyed by player name, so two records resolving to the same name keep only
                    // the last one read.
                    referralCounts.put(playerName, referrals);
                }
            }

            // Sort by referral count (descending)
            List<Map.Entry<String, Integer>> sortedList = referralCounts.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .collect(Collectors.toList());

            // Display header
            sender.sendMessage(getMessageWithoutPrefix("leaderboardHeader"));

            if (sortedList.isEmpty()) {
                sender.sendMessage(getMessageWithoutPrefix("noReferralsYet"));
                return true;
            }

            // Display top 10 or fewer
            int position = 1;
            int maxDisplay = Math.min(10, sortedList.size());

            for (int i = 0; i < maxDisplay; i++) {
                Map.Entry<String, Integer> entry = sortedList.get(i);

                // Determine medal/icon
                String medal = "";
                // Only positions 1 to 3 get a medal, taken from config with the given fallback
                // strings; others use an empty string.
                if (position == 1) medal = getConfig().getString("messages.firstPlaceMedal", "\ud83e\udd47");
                else if (position == 2) medal = getConfig().getString("messages.secondPlaceMedal", "\ud83e\udd48");
                else if (position == 3) medal = getConfig().getString("messages.thirdPlaceMedal", "\ud83e\udd49");

                String leaderboardEntry = getMessageWithoutPrefix("leaderboardEntry")
                        .replace("%medal%", medal)
                        .replace("%position%", String.valueOf(position))
                        .replace("%player%", entry.getKey())
                        .replace("%referrals%", String.valueOf(entry.getValue()));

                sender.sendMessage(leaderboardEntry);
                position++;
            }

            return true;
        }
    }

    // Admin command: /referraladmin
    private class ReferralAdminCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!sender.hasPermission("referralx.admin")) {
                sender.sendMessage(getMessage("noPermission"));
                return true;
            }

            if (args.length < 1) {
                sendAdminHelp(sender);
                return true;
            }

            // Lower-cased so subcommand names match in any case.
            String subCommand = args[0].toLowerCase();

            switch (subCommand) {
                case "reset":
                    if (args.length == 2) {
                        return handleReset(sender, args[1]);
                    }
                    break;

                case "info":
                    if (args.length == 2) {
                        return handleInfo(sender, args[1]);
                    }
                    break;

                case "giveawards":
                    if (args.length == 2) {
                        return handleGiveAwards(sender, args[1]);
                    }
                    break;

                case "reload":
                    // Reloads config.yml only; referralData stays as it is in memory.
                    reloadConfig();
                    sender.sendMessage(getMessage("configReloaded"));
                    return true;

                case "stats":
                    return handleStats(sender);
            }

            sendAdminHelp(sender);
            return true;
        }

        /**
         * Each help line is a separate configurable message with no prefix.
         */
        private void sendAdminHelp(CommandSender sender) {
            sender.sendMessage(getMessageWithoutPrefix("adminHelpHeader"));
            sender.sendMessage(getMessageWithoutPrefix("adminHelpReset"));
            sender.sendMessage(getMessageWithoutPrefix("adminHelpInfo"));
            sender.sendMessage(getMessageWithoutPrefix("adminHelpGiveAwards"));
            sender.sendMessage(getMessageWithoutPrefix("adminHelpReload"));
            sender.sendMessage(getMessageWithoutPrefix("adminHelpStats"));
            sender.sendMessage(getMessageWithoutPrefix("adminHelpFooter"));
        }

        /**
         * Bukkit.getPlayer(name) finds online players only, so an offline player cannot be reset
         * this way.
         */
        private boolean handleReset(CommandSender sender, String playerName) {
            Player target = Bukkit.getPlayer(playerName);

            if (target == null) {
                sender.sendMessage(getMessage("playerNotFound"));
                return true;
            }

            String uuid = target.getUniqueId().toString();
            // Deletes the player's whole record, including code, counts, milestones and firstJoin;
            // other players' referredBy and referredPlayers entries that point to this UUID are
            // left unchanged.
            referralData.set(uuid, null);
            saveReferralData();

            sender.sendMessage(getMessage("resetSuccess").replace("%player%", target.getName()));
            return true;
        }

        /**
         * Only online targets can be inspected, for the same reason as handleReset.
         */
        private boolean handleInfo(CommandSender sender, String playerName) {
            Player target = Bukkit.getPlayer(playerName);

            if (target == null) {
                sender.sendMessage(getMessage("playerNotFound"));
                return true;
            }

            String uuid = target.getUniqueId().toString();
            // The configured noneValue text stands in for a missing code or referrer and is
            // compared against again below.
            String code = referralData.getString(uuid + ".code", getConfig().getString("messages.noneValue", "None"));
            int referralsMade = referralData.getInt(uuid + ".referralsMade", 0);
            boolean hasBeenReferred = referralData.getBoolean(uuid + ".hasBeenReferred", false);
            String referredBy = referralData.getString(uuid + ".referredBy", getConfig().getString("messages.noneValue", "None"));
            // True whenever the path exists; checkAndGivePendingRewards and handleGiveAwards
            // remove the key, so an emptied queue does not linger.
            boolean hasPendingRewards = referralData.contains(uuid + ".pendingRewards");

            sender.sendMessage(getMessageWithoutPrefix("infoHeader").replace("%player%", target.getName()));
            sender.sendMessage(getMessageWithoutPrefix("infoReferralCode").replace("%code%", code));
            sender.sendMessage(getMessageWithoutPrefix("infoReferralsMade").replace("%count%", String.valueOf(referralsMade)));
            sender.sendMessage(getMessageWithoutPrefix("infoHasBeenReferred").replace("%status%", String.valueOf(hasBeenReferred)));

            // When a referrer UUID is stored it is resolved to a name via the offline player
            // lookup.
            if (!referredBy.equals(getConfig().getString("messages.noneValue", "None"))) {
                String referrerName = Bukkit.getOfflinePlayer(UUID.fromString(referredBy)).getName();
                sender.sendMessage(getMessageWithoutPrefix("infoReferredBy").replace("%referrer%", referrerName));
            }

            sender.sendMessage(getMessageWithoutPrefix("infoHasPendingRewards").replace("%status%", String.valueOf(hasPendingRewards)));

            return true;
        }

        /**
         * Runs the stored commands for an online target immediately, the same way a join would,
         * then clears the queue.
         */
        private boolean handleGiveAwards(CommandSender sender, String playerName) {
            Player target = Bukkit.getPlayer(playerName);

            if (target == null) {
                sender.sendMessage(getMessage("playerNotFound"));
                return true;
            }

            String uuid = target.getUniqueId().toString();
            List<String> pendingRewards = referralData.getStringList(uuid + ".pendingRewards");

            if (pendingRewards.isEmpty()) {
                sender.sendMessage(getMessage("noPendingRewards").replace("%player%", target.getName()));
                return true;
            }

            // Execute all pending reward commands
            for (String cmd : pendingRewards) {
                // Commands were finalised when queued, so no placeholder substitution happens
                // here.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            }

            // Clear pending rewards
            referralData.set(uuid + ".pendingRewards", null);
            saveReferralData();

            sender.sendMessage(getMessage("gavePendingRewards").replace("%player%", target.getName()));
            return true;
        }

        /**
         * totalPlayers counts every record, including players who only joined and never used a
         * command, since onPlayerJoin creates a firstJoin entry for each.
         */
        private boolean handleStats(CommandSender sender) {
            int totalPlayers = 0;
            int totalReferrals = 0;
            int playersWithCodes = 0;

            for (String uuid : referralData.getKeys(false)) {
                totalPlayers++;
                if (referralData.contains(uuid + ".code")) {
                    playersWithCodes++;
                }
                totalReferrals += referralData.getInt(uuid + ".referralsMade", 0);
            }

            sender.sendMessage(getMessageWithoutPrefix("statsHeader"));
            sender.sendMessage(getMessageWithoutPrefix("statsTotalPlayers").replace("%count%", String.valueOf(totalPlayers)));
            sender.sendMessage(getMessageWithoutPrefix("statsPlayersWithCodes").replace("%count%", String.valueOf(playersWithCodes)));
            sender.sendMessage(getMessageWithoutPrefix("statsTotalReferrals").replace("%count%", String.valueOf(totalReferrals)));
            // Integer division, so 7 referrals over 3 players with codes shows 2; with no codes
            // the average is shown as 0.
            sender.sendMessage(getMessageWithoutPrefix("statsAverageReferrals").replace("%average%", String.valueOf(playersWithCodes > 0 ? totalReferrals / playersWithCodes : 0)));

            return true;
        }
    }
}
