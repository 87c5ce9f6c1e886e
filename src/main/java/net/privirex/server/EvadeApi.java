package net.privirex.server;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

/**
 * The API for other plugins. Every call needs EvadeServerAPI enabled (add {@code depend: [EvadeServerAPI]} to your
 * plugin.yml); otherwise it throws {@link IllegalStateException}.
 */
public final class EvadeApi {

    private EvadeApi() {}

    /** Did this player's Evade Client complete the hello handshake? */
    public static boolean isEvade(Player p) { return EvadePlugin.instance().isEvade(p); }

    /** The player's client info, or null without Evade Client. */
    public static PriviRexInfo info(Player p) { return EvadePlugin.instance().info(p); }

    /** Did this player arrive via the legacy {@code evade:rules} channel? */
    public static boolean isLegacy(Player p) { return EvadePlugin.instance().isLegacy(p); }

    /** Does the player's Evade Client have this feature (any case)? */
    public static boolean hasFeature(Player p, String feature) {
        PriviRexInfo i = info(p);
        return i != null && i.hasFeature(feature);
    }

    /** The online Evade players. */
    public static List<Player> evadePlayers() { return EvadePlugin.instance().evadePlayers(); }

    /** Per-player rules only add to the config; each call sends the rules at once, and they are cleared on quit. */
    public static boolean disableMods(Player p, String... mods) {
        EvadePlugin plugin = EvadePlugin.instance();
        Collections.addAll(plugin.rulesOf(p).disabled, mods);
        return plugin.sendRules(p);
    }

    public static boolean setSetting(Player p, String mod, String key, Object value) {
        EvadePlugin plugin = EvadePlugin.instance();
        plugin.rulesOf(p).settings.computeIfAbsent(mod, k -> new LinkedHashMap<>()).put(key, value);
        return plugin.sendRules(p);
    }

    public static boolean clearRules(Player p) {
        EvadePlugin plugin = EvadePlugin.instance();
        plugin.clearRules(p);
        return plugin.sendRules(p);
    }

    /** A notice shown for {@code seconds}; {@code level} is e.g. info. Notices and prompts return false without Evade Client. */
    public static boolean notify(Player p, String title, String text, int seconds, String level) {
        JsonObject m = Json.message("notify");
        m.addProperty("title", title);
        m.addProperty("text", text);
        m.addProperty("seconds", seconds);
        m.addProperty("level", level);
        return EvadePlugin.instance().send(p, m);
    }

    /** Ask for a text: the callback (may be null) and {@link EvadePromptReplyEvent} get it, or null if cancelled. */
    public static boolean promptText(Player p, String id, String title, String text, Consumer<String> callback) {
        JsonObject m = Json.message("prompt.text");
        m.addProperty("title", title);
        m.addProperty("text", text);
        return prompt(p, m, id, callback);
    }

    /** Ask to move to another server: the callback (may be null) gets "true" or "false", the event isAccepted(). */
    public static boolean promptTransfer(Player p, String id, String host, int port, Consumer<String> callback) {
        JsonObject m = Json.message("prompt.transfer");
        m.addProperty("host", host);
        m.addProperty("port", port);
        return prompt(p, m, id, callback);
    }

    private static boolean prompt(Player p, JsonObject m, String id, Consumer<String> callback) {
        EvadePlugin plugin = EvadePlugin.instance();
        if (!plugin.isEvade(p)) return false;
        m.addProperty("id", id);
        plugin.expect(p, m.get("type").getAsString(), id, callback);
        return plugin.send(p, m);
    }

    /** Grant a cosmetic item; completes off the server thread, false if already owned, failing if refused. */
    public static CompletableFuture<Boolean> grant(UUID player, String item) {
        return PartnerCosmetics.grant(EvadePlugin.instance().settings(), player, item);
    }
}
