/*
 * Every instance shares one HandlerList, which both getHandlers and getHandlerList return for
 * Bukkit's listener registration.
 */
package io.papermc.paper.event.player;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

import io.papermc.paper.chat.ChatRenderer;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.text.Component;

/** Stand-in for Paper's io.papermc.paper.event.player.AsyncChatEvent: a player's chat message (async). */
public final class AsyncChatEvent extends AbstractChatEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, ChatRenderer renderer,
            Component message, Component originalMessage, SignedMessage signedMessage) {
        super(async, player, viewers, renderer, message, originalMessage, signedMessage);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
