package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** Stand-in for the Bukkit API's ConfigurationSection: the members PluginConfig calls. Paths are dotted. */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Object get(String path);
    String getString(String path, String def);
    int getInt(String path, int def);
    boolean getBoolean(String path, boolean def);
    boolean isList(String path);
    List<String> getStringList(String path);
    ConfigurationSection getConfigurationSection(String path);
}
