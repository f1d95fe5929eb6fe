/*
 * Holds a chat message, its renderer and its viewer set, which listeners read and replace before
 * the message is shown.
 */
package io.papermc.paper.event.player;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

import io.papermc.paper.chat.ChatRenderer;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.text.Component;

/** Stand-in for Paper's io.papermc.paper.event.player.AbstractChatEvent: message, renderer and viewers. */
public abstract class AbstractChatEvent extends PlayerEvent implements Cancellable {

    private final Set<Audience> viewers;
    private final Component originalMessage;
    private final SignedMessage signedMessage;
    private ChatRenderer renderer;
    private Component message;
    private boolean cancelled;

    AbstractChatEvent(boolean async, Player player, Set<Audience> viewers, ChatRenderer renderer, Component message,
            Component originalMessage, SignedMessage signedMessage) {
        super(player, async);
        this.viewers = viewers;
        this.renderer = renderer;
        this.message = message;
        this.originalMessage = originalMessage;
        this.signedMessage = signedMessage;
    }

    /** The audiences that will receive the message (mutable). */
    public final Set<Audience> viewers() {
        return viewers;
    }

    public final void renderer(ChatRenderer newRenderer) {
        this.renderer = java.util.Objects.requireNonNull(newRenderer, "renderer");
    }

    public final ChatRenderer renderer() {
        return renderer;
    }

    public final Component message() {
        return message;
    }

    public final void message(Component newMessage) {
        this.message = java.util.Objects.requireNonNull(newMessage, "message");
    }

    public final Component originalMessage() {
        return originalMessage;
    }

    public final SignedMessage signedMessage() {
        return signedMessage;
    }

    @Override
    public final boolean isCancelled() {
        return cancelled;
    }

    @Override
    public final void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
