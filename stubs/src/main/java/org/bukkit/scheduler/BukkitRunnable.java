// Stand-in for the Bukkit API, not the real one: the task goes to the stand-in server's scheduler.
package org.bukkit.scheduler;

import org.bukkit.StandInServer;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    /**
     * Unlike Bukkit, there is no check that the runnable is already scheduled.
     */
    public BukkitTask runTaskLater(Plugin plugin, long delay) {
        return ((StandInServer) plugin.getServer()).schedule(this, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return ((StandInServer) plugin.getServer()).schedule(this, delay, period);
    }
}
