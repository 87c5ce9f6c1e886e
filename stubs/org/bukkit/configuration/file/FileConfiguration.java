package org.bukkit.configuration.file;

import java.util.Map;

import org.bukkit.configuration.MemorySection;

/** Stand-in for the Bukkit API's FileConfiguration. */
public abstract class FileConfiguration extends MemorySection {
    protected FileConfiguration(Map<?, ?> values) { super(values); }
}
