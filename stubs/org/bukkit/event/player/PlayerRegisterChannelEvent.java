/*
 * Reports the plugin channel a player registered, which getChannel returns.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** Stand-in for the Bukkit API's PlayerRegisterChannelEvent (PlayerChannelEvent folded in). */
public class PlayerRegisterChannelEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();
    private final String channel;

    public PlayerRegisterChannelEvent(Player player, String channel) { super(player); this.channel = channel; }

    public final String getChannel() { return channel; }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
