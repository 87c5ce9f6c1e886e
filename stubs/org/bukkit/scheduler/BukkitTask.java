package org.bukkit.scheduler;

/** Stand-in for the Bukkit API's BukkitTask. The plugin calls none of its members. */
public interface BukkitTask {
}
