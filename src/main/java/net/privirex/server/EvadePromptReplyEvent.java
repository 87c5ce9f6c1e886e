package net.privirex.server;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired when a player's Evade Client answers a prompt this plugin sent. Plugins can listen here instead of
 * passing a callback.
 */
public class EvadePromptReplyEvent extends PlayerEvent {

    /**
     * Bukkit needs this static list plus getHandlerList() for listeners to register.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String type;
    private final String id;
    private final String value;
    private final boolean accepted;

    /**
     * For prompt.transfer, value is null and accepted carries the answer. For text prompts,
     * accepted is true when a value was sent.
     */
    public EvadePromptReplyEvent(Player player, String type, String id, String value, boolean accepted) {
        super(player);
        this.type = type;
        this.id = id;
        this.value = value;
        this.accepted = accepted;
    }

    /** The prompt kind the player answered, e.g. {@code prompt.transfer}. */
    public String getType() { return type; }

    /** The prompt id this answers. */
    public String getId() { return id; }

    /** The player's typed value, or {@code null} if they cancelled (or it was a confirmation). */
    public String getValue() { return value; }

    /** Whether a confirmation was accepted / a text prompt was not cancelled. */
    public boolean isAccepted() { return accepted; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
