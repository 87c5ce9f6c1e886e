/*
 * Checks the plugin lifecycle: the default config file, channels, command and what disable
 * forgets. It also checks how PluginConfig reads per-world rules and the cosmetics settings.
 */
package net.privirex.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PluginTest extends ServerTest {

    @Test
    void enableRegistersAndDisableForgets() {
        assertTrue(new File(plugin.getDataFolder(), "config.yml").isFile());
        assertEquals(Set.of("evade:hello", "evade:reply"), server.getMessenger().getIncomingChannels());
        assertTrue(server.getMessenger().isOutgoingChannelRegistered(plugin, "evade:api"));
        assertTrue(server.getMessenger().isOutgoingChannelRegistered(plugin, "evade:rules"));
        assertInstanceOf(EvadeCommand.class, plugin.getCommand("evade").getExecutor());
        var c = evade("Alex");
        // The prompt is left pending across disable and enable; the reply at the end must not
        // reach fail().
        EvadeApi.promptText(c, "q", "Name?", "", v -> fail());

        server.disable(plugin);
        assertTrue(server.getMessenger().getIncomingChannels().isEmpty());
        assertFalse(server.getMessenger().isOutgoingChannelRegistered(plugin, "evade:api"));
        assertThrows(IllegalStateException.class, () -> EvadeApi.isEvade(c));
        server.enable(plugin);
        // Re-enabling does not bring back the old hello, so the player counts as Evade only after
        // greeting again.
        assertFalse(EvadeApi.isEvade(c));
        c.send("evade:reply", "{\"type\":\"prompt.text\",\"id\":\"q\",\"value\":\"x\"}");
    }

    @Test
    void configRules() throws Exception {
        configure("""
                disabled-mods: [minimap]
                settings: {zoom: {max: 4, smooth: true}}
                worlds:
                  Arena: {disabled-mods: [], settings: {zoom: {max: 2}, hud: {mode: [a]}}}
                  lobby: {settings: {}}
                cosmetics: {partner-id: ' Acme ', partner-key: '  ', api-url: 'http://localhost:1/'}
                """);
        PluginConfig c = plugin.settings();
        // World keys match ignoring case. Arena's empty list replaces the global one, while lobby
        // sets none and falls back to minimap.
        assertEquals(List.of(), c.disabledModsFor("ARENA"));
        assertEquals(List.of("minimap"), c.disabledModsFor("lobby"));
        PluginConfig.Settings arena = c.settingsFor("arena");
        // Arena's zoom merges into the global zoom: max 2 overrides 4 and smooth is kept. hud
        // comes only from Arena.
        assertEquals(Map.of("max", 2, "smooth", true), arena.get("zoom"));
        assertEquals(Map.of("mode", List.of("a")), arena.get("hud"));
        // Changing the returned map does not touch the config: world still reads max 4.
        arena.get("zoom").put("max", 9);
        assertEquals(4, c.settingsFor("world").get("zoom").get("max"));
        // The partner id is trimmed and lower-cased, a blank key becomes null, and the URL's
        // trailing slash is dropped.
        assertEquals("acme", c.partnerId);
        assertNull(c.partnerKey);
        assertEquals("http://localhost:1", c.cosmeticsApiUrl);

        // A URL that is not http or https falls back to the default service.
        configure("cosmetics: {api-url: 'ftp://x'}");
        assertEquals("https://cosmetics.example", plugin.settings().cosmeticsApiUrl);
    }
}
