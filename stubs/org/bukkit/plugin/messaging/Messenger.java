/*
 * Declares only the channel registration and dispatch calls the plugin uses, whereas Bukkit's
 * Messenger has more.
 */
package org.bukkit.plugin.messaging;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Stand-in for the Bukkit API's Messenger: plugin channels in and out. */
public interface Messenger {
    boolean isOutgoingChannelRegistered(Plugin plugin, String channel);
    void registerOutgoingPluginChannel(Plugin plugin, String channel);
    void unregisterOutgoingPluginChannel(Plugin plugin);
    PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);
    void unregisterIncomingPluginChannel(Plugin plugin);
    Set<String> getIncomingChannels();
    void dispatchIncomingMessage(Player source, String channel, byte[] message);
}
