// Stand-in for the Bukkit API, not the real one.
package org.bukkit.scheduler;

/**
 * Unlike Bukkit's BukkitTask, this one has no cancel or getTaskId.
 */
public interface BukkitTask {
}
