package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** Stand-in for the Bukkit API's Player (its supertypes folded in): the members the plugin calls. */
public interface Player extends CommandSender {
    UUID getUniqueId();
    boolean isOnline();
    World getWorld();
    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
