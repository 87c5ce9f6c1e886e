package net.privirex.server;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import standin.StandInServer.Client;

class ClientTest extends ServerTest {

    @Test
    void helloGetsRulesThenWelcomeAndFiresEvent() throws Exception {
        // World "world" overrides zoom.max to 2, while smooth still comes from the global
        // settings; the expected rules message checks both.
        configure("{disabled-mods: [minimap], settings: {zoom: {max: 4, smooth: true}}, worlds: {world: {settings: {zoom: {max: 2}}}}}");
        List<EvadeHelloEvent> events = new ArrayList<>();
        server.registerEvents(new Listener() {
            @EventHandler public void on(EvadeHelloEvent e) { events.add(e); }
        }, new Plugin() {});
        Client c = evade("Alex");
        c.send("evade:hello", HELLO);
        // evade() already sent one hello, so this is the second. The first produced the rules and
        // the welcome notice; the repeat produced only the rules again, with no second notice.
        assertEquals(List.of("{\"type\":\"rules\",\"disable\":[\"minimap\"],\"settings\":{\"zoom\":{\"max\":2,\"smooth\":true}}}",
                "{\"type\":\"notify\",\"title\":\"Evade features enabled\",\"text\":\"\",\"seconds\":5,\"level\":\"info\"}",
                c.got("evade:api").get(0)), c.got("evade:api"));
        // One event fires per hello, and only the first is marked isFirst.
        assertTrue(events.get(0).isFirst());
        assertEquals("2.1", events.get(0).getInfo().version());
        assertFalse(events.get(1).isFirst());
    }

    @Test
    void legacyClientGetsDisabledListAfterDelay() throws Exception {
        Client old = server.join("Old", "world");
        Client fast = server.join("Fast", "world");
        old.register("evade:rules");
        fast.register("evade:rules");
        fast.send("evade:hello", HELLO);
        // After 39 ticks the legacy client has still got nothing; its disabled list arrives on
        // tick 40.
        server.tick(39);
        assertTrue(old.got("evade:rules").isEmpty());
        server.tick(1);
        assertEquals(List.of("{\"disable\":[]}"), old.got("evade:rules"));
        assertTrue(plugin.isLegacy(old));
        // A hello sent within the delay keeps a client off the legacy path.
        assertTrue(fast.got("evade:rules").isEmpty());
        old.send("evade:hello", HELLO);
        // A later hello turns a legacy player into an Evade one.
        assertFalse(plugin.isLegacy(old));

        // With legacy-rules off, nothing is sent even after legacy() waits its 40 ticks.
        configure("legacy-rules: false");
        assertTrue(legacy("Off").got("evade:rules").isEmpty());
    }

    @Test
    void worldChangeResendsThatWorldsRules() throws Exception {
        // The config key "Nether" applies to the client's world "nether", so world names match
        // ignoring case.
        configure("worlds: {Nether: {disabled-mods: [freecam]}}");
        Client c = evade("Alex");
        c.changeWorld("nether");
        assertEquals("[\"freecam\"]", disabled(c));
    }

    @Test
    void quitForgetsThePlayer() {
        Client c = evade("Alex");
        EvadeApi.disableMods(c, "minimap");
        // The prompt is left pending when Alex quits. After rejoining, its old reply must not
        // reach this callback, and the per-player minimap rule must be gone.
        EvadeApi.promptText(c, "q", "Name?", "", v -> fail());
        c.quit();
        assertNull(plugin.info(c));
        Client again = evade("Alex");
        again.send("evade:reply", "{\"type\":\"prompt.text\",\"id\":\"q\",\"value\":\"x\"}");
        assertEquals("{\"type\":\"rules\",\"disable\":[],\"settings\":{}}", again.got("evade:api").get(0));
    }

    @Test
    void apiQueriesRulesAndNotices() {
        Client c = evade("Alex");
        Client plain = server.join("Bob", "world");
        assertTrue(EvadeApi.isEvade(c));
        assertFalse(EvadeApi.isEvade(plain));
        // The hello said "Prompt", so feature lookup ignores case.
        assertTrue(EvadeApi.hasFeature(c, "PROMPT"));
        assertEquals(List.of(c), EvadeApi.evadePlayers());

        EvadeApi.disableMods(c, "minimap");
        EvadeApi.setSetting(c, "zoom", "max", 8);
        EvadeApi.clearRules(c);
        assertTrue(EvadeApi.notify(c, "Hi", "there", 3, "warn"));
        // Indexes 0 to 2 are the hello's rules and notice plus the rules after disableMods. From
        // index 3 come setSetting's rules, still carrying minimap, then clearRules' empty rules,
        // then the notice.
        assertEquals(List.of("{\"type\":\"rules\",\"disable\":[\"minimap\"],\"settings\":{\"zoom\":{\"max\":8}}}",
                "{\"type\":\"rules\",\"disable\":[],\"settings\":{}}",
                "{\"type\":\"notify\",\"title\":\"Hi\",\"text\":\"there\",\"seconds\":3,\"level\":\"warn\"}"), c.got("evade:api").subList(3, 6));
        // Per-player settings do not leak into the config's world settings.
        assertTrue(plugin.settings().settingsFor("world").isEmpty());
        assertFalse(EvadeApi.notify(plain, "Hi", "there", 3, "warn"));
    }

    @Test
    void badHellosAndCallsWhileDisabledAreRefused() {
        Client c = server.join("Alex", "world");
        // Malformed JSON, a non-object, a foreign client and a non-numeric api are each ignored
        // without a reply.
        for (String hello : new String[] {"{", "[1]", "{\"client\":\"other\"}", "{\"client\":\"evade\",\"api\":\"x\"}"}) c.send("evade:hello", hello);
        assertFalse(plugin.isEvade(c));
        assertTrue(c.got("evade:api").isEmpty());
        server.disable(plugin);
        // Once the plugin is disabled, EvadeApi throws with a message naming the plugin.yml depend
        // line.
        assertTrue(assertThrows(IllegalStateException.class, () -> EvadeApi.isEvade(c)).getMessage().contains("depend: [EvadeServerAPI]"));
    }
}
