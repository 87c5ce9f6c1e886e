package net.privirex.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Parsed {@code config.yml}: which mods to disable, mod {@link Settings}, per-{@code worlds.<name>}
 * overrides, and how the welcome notice looks.
 */
final class PluginConfig {

    /** Mod settings: mod id → (setting key → JSON-able value). */
    static final class Settings extends LinkedHashMap<String, Map<String, Object>> {}

    /**
     * A null disabledMods means the world did not list any, so the global list applies. An empty
     * list means the world disables nothing.
     */
    record WorldRules(List<String> disabledMods, Settings settings) {}

    final List<String> disabledMods;
    final Settings settings;
    final Map<String, WorldRules> worlds;
    final boolean welcomeEnabled;
    final String welcomeTitle;
    final String welcomeText;
    final int welcomeSeconds;
    final String welcomeLevel;
    final boolean legacyRules;
    final long legacyRulesDelayTicks;
    final boolean logJoins;
    /** Signed partner cosmetic grants; absent credentials are stored as null. */
    final String partnerId;
    final String partnerKey;
    final String cosmeticsApiUrl;

    PluginConfig(ConfigurationSection c) {
        this.disabledMods = List.copyOf(c.getStringList("disabled-mods"));
        this.settings = readSettings(c.getConfigurationSection("settings"));

        Map<String, WorldRules> w = new HashMap<>();
        ConfigurationSection worldsSection = c.getConfigurationSection("worlds");
        if (worldsSection != null) {
            for (String world : worldsSection.getKeys(false)) {
                ConfigurationSection ws = worldsSection.getConfigurationSection(world);
                if (ws == null) continue;
                List<String> mods = ws.isList("disabled-mods") ? List.copyOf(ws.getStringList("disabled-mods")) : null;
                // World names are stored lower-cased and looked up lower-cased, so matching
                // ignores case.
                w.put(world.toLowerCase(Locale.ROOT), new WorldRules(mods, readSettings(ws.getConfigurationSection("settings"))));
            }
        }
        this.worlds = Map.copyOf(w);

        this.welcomeEnabled = c.getBoolean("welcome.enabled", true);
        this.welcomeTitle = c.getString("welcome.title", "Evade features enabled");
        this.welcomeText = c.getString("welcome.text", "");
        // The welcome notice shows for at least one second, even if configured as 0 or negative.
        this.welcomeSeconds = Math.max(1, c.getInt("welcome.seconds", 5));
        this.welcomeLevel = c.getString("welcome.level", "info");
        this.legacyRules = c.getBoolean("legacy-rules", true);
        // At least one tick, so the legacy check always runs after the registration event.
        this.legacyRulesDelayTicks = Math.max(1, c.getInt("legacy-rules-delay-ticks", 40));
        this.logJoins = c.getBoolean("log-joins", true);

        String id = c.getString("cosmetics.partner-id", "");
        String key = c.getString("cosmetics.partner-key", "");
        // Blank values become null, which configured() treats as unset.
        this.partnerId = id == null || id.isBlank() ? null : id.trim().toLowerCase(Locale.ROOT);
        this.partnerKey = key == null || key.isBlank() ? null : key.trim();
        String url = c.getString("cosmetics.api-url", "https://cosmetics.example");
        url = url == null || !url.matches("https?://[^\\s]+") ? "https://cosmetics.example" : url.trim();
        // Strips one trailing slash, so appending "/api/partner/grant" does not produce "//".
        this.cosmeticsApiUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    List<String> disabledModsFor(String world) {
        WorldRules r = world == null ? null : worlds.get(world.toLowerCase(Locale.ROOT));
        // A world list replaces the global list rather than adding to it.
        return r != null && r.disabledMods() != null ? r.disabledMods() : disabledMods;
    }

    /**
     * Effective settings for a world: the global baseline, with that world's mod/setting values merged on top (per mod, per key).
     * A mod listed in the world but not the baseline is added; settings under it override.
     */
    Settings settingsFor(String world) {
        Settings out = new Settings();
        // Copying the baseline into new maps lets callers merge into the result without altering
        // the config.
        merge(out, settings);
        WorldRules r = world == null ? null : worlds.get(world.toLowerCase(Locale.ROOT));
        if (r != null) merge(out, r.settings());
        return out;
    }

    /** Merge {@code from} into {@code into}: deeper keys from {@code from} win, untouched keys remain. */
    static void merge(Settings into, Map<String, Map<String, Object>> from) {
        // Works per mod: keys in from overwrite, other keys stay, and mods missing from into are
        // added.
        for (Map.Entry<String, Map<String, Object>> e : from.entrySet())
            into.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>()).putAll(e.getValue());
    }

    /** Read {@code settings: <mod>: <settingKey>: <value>} into an insertion-ordered {@link Settings}. */
    private static Settings readSettings(ConfigurationSection s) {
        Settings out = new Settings();
        if (s == null) return out;
        for (String mod : s.getKeys(false)) {
            ConfigurationSection ms = s.getConfigurationSection(mod);
            if (ms == null) continue;
            Map<String, Object> values = new LinkedHashMap<>();
            for (String setting : ms.getKeys(false)) {
                Object v = ms.get(setting);
                if (v instanceof ConfigurationSection) continue; // nested blocks inside a setting aren't supported
                if (v instanceof List<?> list) v = new ArrayList<>(list); // detach from the loaded config
                values.put(setting, v);
            }
            out.put(mod, values);
        }
        return out;
    }
}
