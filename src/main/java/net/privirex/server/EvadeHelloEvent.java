package net.privirex.server;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** Fired after each evade:hello from a player's Evade Client, once the player's rules are sent. */
public class EvadeHelloEvent extends PlayerEvent {

    /** Bukkit needs this static list plus getHandlerList() for listeners to register. */
    private static final HandlerList HANDLERS = new HandlerList();

    private final PriviRexInfo info;
    private final boolean first;

    public EvadeHelloEvent(Player player, PriviRexInfo info, boolean first) {
        super(player);
        this.info = info;
        this.first = first;
    }

    /** What the client said in this hello. */
    public PriviRexInfo getInfo() { return info; }

    /** Whether this is the player's first hello since joining. */
    public boolean isFirst() { return first; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
