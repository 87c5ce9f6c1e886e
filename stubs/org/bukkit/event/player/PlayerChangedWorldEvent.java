package org.bukkit.event.player;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** Stand-in for the Bukkit API's PlayerChangedWorldEvent. */
public class PlayerChangedWorldEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();

    /**
     * Drops from; Bukkit's event keeps it for getFrom().
     */
    public PlayerChangedWorldEvent(Player player, World from) { super(player); }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
