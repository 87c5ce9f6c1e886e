package net.privirex.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * EvadeServerAPI — server-side mod & rules management for Evade Client, plus a plugin-message API so other
 * plugins can query the players' mods and send rules.
 *
 * <p>Outgoing channels: {@code evade:api} and {@code evade:rules}. Incoming channels: {@code evade:hello} and
 * {@code evade:reply}.</p>
 */
public final class EvadePlugin extends JavaPlugin implements Listener, PluginMessageListener {

    public static final String API_CHANNEL = "evade:api";
    public static final String RULES_CHANNEL = "evade:rules";
    public static final String HELLO_CHANNEL = "evade:hello";
    public static final String REPLY_CHANNEL = "evade:reply";

    /** An outstanding prompt: who asked, and what to do with the client's answer. */
    record Pending(String type, Consumer<String> callback, long at) {}

    /** Outstanding prompts keyed by {@code uuid/type/id}. Entries expire so callbacks are never held open without bound. */
    private final Map<String, Pending> prompts = new ConcurrentHashMap<>();

    /**
     * Ten minutes in milliseconds. expect() purges prompts older than this, and onReply ignores a
     * reply that arrives after it.
     */
    static final long PROMPT_MS = 600_000L;

    /** Per-player admin-applied rules on top of the configured baseline; cleared on quit. Rules can only ever *disable* mods. */
    static final class PlayerRules {
        final Set<String> disabled = new LinkedHashSet<>();
        final PluginConfig.Settings settings = new PluginConfig.Settings();
    }

    /**
     * Volatile so that instance() called from other threads sees the value set in onEnable and
     * cleared in onDisable.
     */
    private static volatile EvadePlugin instance;

    /** The active plugin instance — only valid while EvadeServerAPI is enabled. */
    static EvadePlugin instance() {
        EvadePlugin p = instance;
        if (p == null) throw new IllegalStateException("EvadeServerAPI is not enabled (add `depend: [EvadeServerAPI]` to your plugin.yml)");
        return p;
    }

    private final Map<UUID, PriviRexInfo> clients = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerRules> playerRules = new ConcurrentHashMap<>();
    /**
     * UUIDs that registered evade:rules but sent no hello within the delay. A later hello removes
     * the UUID here, so a player is never both legacy and Evade.
     */
    private final Set<UUID> legacy = ConcurrentHashMap.newKeySet();
    private volatile PluginConfig config;

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        loadSettings();

        Messenger m = getServer().getMessenger();
        m.registerOutgoingPluginChannel(this, API_CHANNEL);
        m.registerOutgoingPluginChannel(this, RULES_CHANNEL);
        m.registerIncomingPluginChannel(this, HELLO_CHANNEL, this);
        m.registerIncomingPluginChannel(this, REPLY_CHANNEL, this);

        getServer().getPluginManager().registerEvents(this, this);
        PluginCommand cmd = getCommand("evade");
        if (cmd != null) {
            EvadeCommand ex = new EvadeCommand(this);
            cmd.setExecutor(ex);
            cmd.setTabCompleter(ex);
        }
    }

    @Override
    public void onDisable() {
        Messenger m = getServer().getMessenger();
        m.unregisterIncomingPluginChannel(this);
        m.unregisterOutgoingPluginChannel(this);
        clients.clear();
        playerRules.clear();
        legacy.clear();
        prompts.clear();
        instance = null;
    }

    /** (Re)read config.yml into {@link #config}. */
    void loadSettings() {
        reloadConfig();
        config = new PluginConfig(getConfig());
    }

    /** Reload config + re-push the new rules to every connected Evade or legacy client. */
    void reload() {
        loadSettings();
        // Only players with a known channel get rules. Everyone else is skipped because sendRules
        // would do nothing for them.
        for (Player p : getServer().getOnlinePlayers()) if (isEvade(p) || legacy.contains(p.getUniqueId())) sendRules(p);
    }

    PluginConfig settings() { return config; }

    // --- client tracking / introspection -------------------------------------------------------------------------------

    boolean isEvade(Player p) { return p != null && clients.containsKey(p.getUniqueId()); }

    PriviRexInfo info(Player p) { return p == null ? null : clients.get(p.getUniqueId()); }

    /** Did this player arrive via the legacy {@code evade:rules} channel (no structured API)? */
    boolean isLegacy(Player p) { return p != null && legacy.contains(p.getUniqueId()); }

    List<Player> evadePlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : getServer().getOnlinePlayers()) if (isEvade(p)) out.add(p);
        return out;
    }

    // --- API send + rules ----------------------------------------------------------------------------------------------

    boolean send(Player p, JsonObject message) {
        // Only players who completed the hello handshake receive API messages. Calling this
        // earlier returns false and sends nothing.
        if (!isEvade(p) || !p.isOnline()) return false;
        p.sendPluginMessage(this, API_CHANNEL, message.toString().getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /**
     * Creates the entry on first use. onQuit or clearRules removes it, so overrides never outlive
     * the session.
     */
    PlayerRules rulesOf(Player p) { return playerRules.computeIfAbsent(p.getUniqueId(), k -> new PlayerRules()); }

    void clearRules(Player p) { playerRules.remove(p.getUniqueId()); }

    /** Mods disabled for a player in their current world, plus any per-player override. */
    private Set<String> disabledFor(Player p) {
        // The world or global list comes first, then the per-player additions. Per-player rules
        // only add to the set and never re-enable a mod the world disables.
        Set<String> disabled = new LinkedHashSet<>(config.disabledModsFor(p.getWorld().getName()));
        PlayerRules r = playerRules.get(p.getUniqueId());
        if (r != null) disabled.addAll(r.disabled);
        return disabled;
    }

    /**
     * Push a player's effective rules — the working set for their current world (config + config world override + per-player override).
     * Structured clients get an {@code evade:api} {@code rules} message; legacy-channel clients get the blunt disabled list over
     * {@code evade:rules}. Force-off only for disables; live settings flow as a baseline + optional override.
     */
    boolean sendRules(Player p) {
        if (p == null || !p.isOnline()) return false;
        Set<String> disabled = disabledFor(p);
        if (isEvade(p)) {
            // settingsFor returns fresh maps, so merging the player override here leaves the
            // config untouched.
            PluginConfig.Settings settings = config.settingsFor(p.getWorld().getName());
            PlayerRules r = playerRules.get(p.getUniqueId());
            if (r != null) PluginConfig.merge(settings, r.settings);
            JsonObject m = Json.message("rules");
            m.add("disable", Json.strings(disabled));
            m.add("settings", Json.value(settings));
            return send(p, m);
        }
        // Legacy clients get only the disable list; settings are not sent over this channel.
        if (legacy.contains(p.getUniqueId())) {
            JsonObject m = new JsonObject();
            m.add("disable", Json.strings(disabled));
            p.sendPluginMessage(this, RULES_CHANNEL, m.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        }
        return false;
    }

    // --- receive -------------------------------------------------------------------------------------------------------

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (REPLY_CHANNEL.equals(channel)) {
            onReply(player, message);
            return;
        }
        if (!HELLO_CHANNEL.equals(channel)) return;
        PriviRexInfo info;
        try {
            // Bad JSON or wrong field types throw here. Catching them means one bad packet is only
            // logged at FINE.
            info = parseHello(message);
        } catch (RuntimeException e) {
            getLogger().log(Level.FINE, "Ignored a malformed evade:hello from " + player.getName(), e);
            return;
        }
        if (info == null) return;

        // True only for the first hello since join. A repeated hello replaces the info and still
        // re-sends rules and fires the event, but skips the log line and the welcome notice.
        boolean first = clients.put(player.getUniqueId(), info) == null;
        // A hello upgrades a player who was earlier marked legacy.
        legacy.remove(player.getUniqueId());
        if (first && config.logJoins)
            getLogger().info(player.getName() + " is using Evade Client " + info.version()
                    + " (API " + info.api() + ", features " + info.features() + ")");

        // Rules are sent before the welcome notice and before listeners see the event.
        sendRules(player);

        if (first && config.welcomeEnabled) EvadeApi.notify(player, config.welcomeTitle, config.welcomeText, config.welcomeSeconds, config.welcomeLevel);
        getServer().getPluginManager().callEvent(new EvadeHelloEvent(player, info, first));
    }

    /**
     * Remember what to do with a player's answer. The answer arrives later, so the reply is routed by the
     * player, prompt type and an id the client echoes back. Expired prompts are dropped on each call.
     */
    void expect(Player p, String type, String id, Consumer<String> callback) {
        long now = System.currentTimeMillis();
        // Purging on every call keeps the map bounded even when players never answer.
        prompts.values().removeIf(x -> now - x.at() > PROMPT_MS);
        // Same key format as onReply. Reusing a type and id for the same player replaces the
        // earlier callback.
        prompts.put(p.getUniqueId() + "/" + type + "/" + id, new Pending(type, callback, now));
    }

    private void onReply(Player player, byte[] message) {
        // Replies over 4096 bytes are dropped before parsing.
        if (message.length > 4096) return;
        try {
            JsonElement root = JsonParser.parseString(new String(message, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) return;
            JsonObject o = root.getAsJsonObject();
            // A missing type or id becomes "". Such a reply only matches a prompt registered with
            // those empty values.
            String type = o.has("type") && o.get("type").isJsonPrimitive() ? o.get("type").getAsString() : "";
            String id = o.has("id") && o.get("id").isJsonPrimitive() ? o.get("id").getAsString() : "";
            // Removing before the age check means each prompt is answered at most once. A
            // duplicate reply finds nothing.
            Pending p = prompts.remove(player.getUniqueId() + "/" + type + "/" + id);
            if (p == null || System.currentTimeMillis() - p.at() > PROMPT_MS) return;
            String value = null;
            boolean accepted;
            // Transfer prompts answer with a boolean. The callback gets "true" or "false", and the
            // event carries a null value.
            if (type.equals("prompt.transfer")) {
                accepted = o.has("accepted") && o.get("accepted").isJsonPrimitive() && o.get("accepted").getAsBoolean();
                value = String.valueOf(accepted);
            } else {
                if (o.has("value") && o.get("value").isJsonPrimitive()) {
                    value = o.get("value").getAsString();
                    // Values are capped at 256 characters.
                    if (value.length() > 256) value = value.substring(0, 256);
                }
                // For a text prompt, an absent value counts as cancelled.
                accepted = value != null;
            }
            if (p.callback() != null) {
                // A throwing callback is logged, so the reply event still fires.
                try { p.callback().accept(value); } catch (RuntimeException e) { getLogger().log(Level.WARNING, "A prompt callback failed", e); }
            }
            getServer().getPluginManager().callEvent(new EvadePromptReplyEvent(player, type, id, type.equals("prompt.transfer") ? null : value, accepted));
        } catch (RuntimeException e) {
            getLogger().log(Level.FINE, "Ignored a malformed evade:reply from " + player.getName(), e);
        }
    }

    static PriviRexInfo parseHello(byte[] body) {
        JsonElement root = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        if (!root.isJsonObject()) return null;
        JsonObject o = root.getAsJsonObject();
        // Any other client name yields null, and the player is not tracked as Evade.
        if (!o.has("client") || !"evade".equalsIgnoreCase(o.get("client").getAsString())) return null;
        String version = o.has("version") && !o.get("version").isJsonNull() ? o.get("version").getAsString() : "unknown";
        // Clients that omit api are treated as API version 1.
        int api = o.has("api") && o.get("api").isJsonPrimitive() ? o.get("api").getAsInt() : 1;
        Set<String> features = new LinkedHashSet<>();
        if (o.has("features") && o.get("features").isJsonArray()) {
            // Features are lower-cased with Locale.ROOT so lookups do not depend on the server
            // locale. Non-primitive entries are skipped.
            for (JsonElement e : o.getAsJsonArray("features")) if (e.isJsonPrimitive()) features.add(e.getAsString().toLowerCase(Locale.ROOT));
        }
        // The version is cut to 64 characters before it reaches logs and listeners.
        return new PriviRexInfo(version.length() > 64 ? version.substring(0, 64) : version, api, features, System.currentTimeMillis());
    }

    @EventHandler
    public void onRegisterChannel(PlayerRegisterChannelEvent e) {
        if (!RULES_CHANNEL.equals(e.getChannel()) || !config.legacyRules) return;
        // Registers the moment the player connects (before the hello handshake), so wait a beat for a hello; if none
        // arrives they're a legacy client and get the blunt disabled list.
        final Player p = e.getPlayer();
        // The default of 40 ticks is about two seconds at 20 ticks per second. If a hello wins the
        // race, isEvade is true and this does nothing.
        getServer().getScheduler().runTaskLater(this, () -> {
            if (p.isOnline() && !isEvade(p)) { legacy.add(p.getUniqueId()); sendRules(p); }
        }, config.legacyRulesDelayTicks);
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player p = event.getPlayer();
        if (!isEvade(p) && !isLegacy(p)) return; // only known Evade or legacy clients receive rules
        sendRules(p); // re-resolve disabled mods + settings for the world they just entered
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        clients.remove(id);
        playerRules.remove(id);
        // Keys begin with "uuid/", so this drops only this player's prompts.
        prompts.keySet().removeIf(k -> k.startsWith(id + "/"));
        legacy.remove(id);
    }

    /** Snapshot of (player → client info) for the online Evade players. */
    Map<Player, PriviRexInfo> snapshot() {
        // Only online players are included, in the server's iteration order.
        Map<Player, PriviRexInfo> out = new LinkedHashMap<>();
        for (Player p : getServer().getOnlinePlayers()) {
            PriviRexInfo i = clients.get(p.getUniqueId());
            if (i != null) out.put(p, i);
        }
        return out;
    }
}
