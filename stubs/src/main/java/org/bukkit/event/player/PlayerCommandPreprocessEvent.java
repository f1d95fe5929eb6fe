package org.bukkit.event.player;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Stand-in for Bukkit's org.bukkit.event.player.PlayerCommandPreprocessEvent:
 * only the members IdentityMimic and the stand-in server use.
 */
public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private String message;
    private final Set<Player> recipients;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        this(player, message, new HashSet<>(player.getServer().getOnlinePlayers()));
    }

    public PlayerCommandPreprocessEvent(Player player, String message, Set<Player> recipients) {
        super(player);
        this.message = message;
        this.recipients = recipients;
    }

    /** The whole command line, starting with "/". */
    public String getMessage() {
        return message;
    }

    public void setMessage(String command) {
        // This stub stores any string, null or empty included. Bukkit's setMessage throws
        // IllegalArgumentException for a null or empty command.
        this.message = command;
    }

    public Set<Player> getRecipients() {
        return recipients;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
