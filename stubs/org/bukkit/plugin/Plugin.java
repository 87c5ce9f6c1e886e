package org.bukkit.plugin;

/** Stand-in for the Bukkit API's Plugin. The plugin calls none of its members through this type. */
public interface Plugin {
}
