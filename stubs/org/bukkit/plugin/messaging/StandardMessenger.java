package org.bukkit.plugin.messaging;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Stand-in for the Bukkit API's StandardMessenger: each plugin's channels, and incoming messages to their listeners. */
public class StandardMessenger implements Messenger {
    private final Map<Plugin, Set<String>> outgoing = new ConcurrentHashMap<>();
    private final List<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();

    @Override
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) { return outgoing.getOrDefault(plugin, Set.of()).contains(channel); }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.computeIfAbsent(plugin, k -> ConcurrentHashMap.newKeySet()).add(channel); }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin) { outgoing.remove(plugin); }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // Unlike Bukkit, lets an identical registration in twice.
        PluginMessageListenerRegistration r = new PluginMessageListenerRegistration(this, plugin, channel, listener);
        incoming.add(r);
        return r;
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin) { incoming.removeIf(r -> r.getPlugin() == plugin); }

    @Override
    public Set<String> getIncomingChannels() {
        Set<String> out = new LinkedHashSet<>();
        incoming.forEach(r -> out.add(r.getChannel()));
        return out;
    }

    @Override
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        // A listener's exception propagates here; Bukkit catches and logs it.
        for (PluginMessageListenerRegistration r : incoming)
            if (r.getChannel().equals(channel)) r.getListener().onPluginMessageReceived(channel, source, message);
    }
}
