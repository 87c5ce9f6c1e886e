package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.StandardMessenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Bukkit server, the host's part only: loads the plugin from plugin.yml, plays players, events, commands
 * and ticks, and keeps what the plugin sends each player and says to each command sender.
 */
public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static final Logger LOG = Logger.getLogger("Server");

    record Task(Plugin plugin, long due, Runnable run) implements BukkitTask {}

    private final File pluginsFolder;
    private final StandardMessenger messenger = new StandardMessenger();
    private final Map<String, Client> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<Plugin, List<Listener>> listeners = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    public final Sender console = new Sender("CONSOLE");

    public StandInServer(File pluginsFolder) { this.pluginsFolder = pluginsFolder; }

    /** Loads plugin.yml's main class with a data folder named after the plugin, and its commands. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load() throws Exception {
        Map<String, Object> yml;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) { yml = new Yaml().load(in); }
        String name = (String) yml.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((c, spec) ->
                commands.put(c, (PluginCommand) new PluginCommand(c, plugin).setUsage(spec == null ? null : (String) spec.get("usage"))));
        LOG.info("Loaded " + name + " " + yml.get("version"));
        return plugin;
    }

    public void enable(JavaPlugin plugin) { plugin.onEnable(); }

    /** The plugin's listeners and tasks go with it; its channels are its own to unregister. */
    public synchronized void disable(JavaPlugin plugin) {
        // Bukkit's disable also unregisters the plugin's channels, which this leaves in place.
        plugin.onDisable();
        listeners.remove(plugin);
        tasks.removeIf(t -> t.plugin() == plugin);
    }

    public Client join(String name, String world) {
        Client c = new Client(name, world);
        players.put(name.toLowerCase(Locale.ROOT), c);
        LOG.info(name + " joined the game");
        return c;
    }

    /** Runs a command line ("evade list"); an executor's false answers with the usage line. */
    public boolean command(CommandSender sender, String line) {
        String[] w = line.trim().split("\\s+");
        // Finds only names keyed from plugin.yml; Bukkit also accepts aliases and the label
        // prefixed with the plugin name.
        PluginCommand c = commands.get(w[0].toLowerCase(Locale.ROOT));
        if (c == null || c.getExecutor() == null) { sender.sendMessage("Unknown command."); return false; }
        boolean ok = c.getExecutor().onCommand(sender, c, w[0], Arrays.copyOfRange(w, 1, w.length));
        if (!ok && !c.getUsage().isEmpty()) sender.sendMessage(c.getUsage().replace("<command>", w[0]));
        return ok;
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] w = line.split(" ", -1);
        PluginCommand c = commands.get(w[0].toLowerCase(Locale.ROOT));
        // No fallback: Bukkit offers online player names when there is no completer or it returns
        // null.
        return c.getTabCompleter().onTabComplete(sender, c, w[0], Arrays.copyOfRange(w, 1, w.length));
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            List<Task> due = new ArrayList<>();
            synchronized (this) {
                tick++;
                tasks.removeIf(t -> t.due() <= tick && due.add(t));
            }
            due.forEach(t -> t.run().run());
        }
    }

    @Override
    public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        Task t = new Task(plugin, tick + Math.max(0, delay), task);
        tasks.add(t);
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 0); }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Registers even for a disabled plugin; Bukkit throws then.
        listeners.computeIfAbsent(plugin, k -> new ArrayList<>()).add(listener);
    }

    @Override
    public void callEvent(Event event) {
        // Calls handlers in registration order with no priorities or ignoreCancelled, and finds
        // public methods only; Bukkit also picks up declared private handlers.
        for (List<Listener> ls : List.copyOf(listeners.values()))
            for (Listener l : ls) for (Method m : l.getClass().getMethods())
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.setAccessible(true);
                        m.invoke(l, event);
                    } catch (ReflectiveOperationException e) {
                        LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + l, e);
                    }
                }
    }

    @Override
    public StandardMessenger getMessenger() { return messenger; }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public BukkitScheduler getScheduler() { return this; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    @Override
    public Player getPlayerExact(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }

    public static class Sender implements CommandSender {
        private final String name;
        public final List<String> messages = new CopyOnWriteArrayList<>();

        Sender(String name) { this.name = name; }

        @Override
        public void sendMessage(String message) { messages.add(message); }

        @Override
        public String getName() { return name; }
    }

    public final class Client extends Sender implements Player {
        private final UUID id;
        private World world;
        private boolean online = true;
        private final Map<String, List<String>> received = new LinkedHashMap<>();

        Client(String name, String world) {
            super(name);
            id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.world = () -> world;
        }

        public void register(String channel) { callEvent(new PlayerRegisterChannelEvent(this, channel)); }

        public void send(String channel, String body) { messenger.dispatchIncomingMessage(this, channel, body.getBytes(StandardCharsets.UTF_8)); }

        public void changeWorld(String name) {
            World from = world;
            world = () -> name;
            callEvent(new PlayerChangedWorldEvent(this, from));
        }

        public void quit() {
            callEvent(new PlayerQuitEvent(this, getName() + " left the game"));
            players.remove(getName().toLowerCase(Locale.ROOT));
            online = false;
        }

        public synchronized List<String> got(String channel) { return List.copyOf(received.getOrDefault(channel, List.of())); }

        @Override
        public synchronized void sendPluginMessage(Plugin source, String channel, byte[] message) {
            if (!messenger.isOutgoingChannelRegistered(source, channel))
                throw new IllegalArgumentException("Attempted to send on unregistered channel '" + channel + "'");
            // Kept even if this client never registered the channel; Bukkit's player sends only on
            // channels the client registered.
            received.computeIfAbsent(channel, k -> new ArrayList<>()).add(new String(message, StandardCharsets.UTF_8));
        }

        @Override
        public UUID getUniqueId() { return id; }

        @Override
        public boolean isOnline() { return online; }

        @Override
        public World getWorld() { return world; }
    }
}
