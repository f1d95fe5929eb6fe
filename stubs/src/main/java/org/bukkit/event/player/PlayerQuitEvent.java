package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Stand-in for Bukkit's org.bukkit.event.player.PlayerQuitEvent:
 * only the members IdentityMimic and the stand-in server use.
 */
public class PlayerQuitEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private Component quitMessage;

    public PlayerQuitEvent(Player who, Component quitMessage) {
        super(who);
        this.quitMessage = quitMessage;
    }

    public PlayerQuitEvent(Player who, String quitMessage) {
        this(who, quitMessage == null ? null : LEGACY.deserialize(quitMessage));
    }

    public Component quitMessage() {
        return quitMessage;
    }

    public void quitMessage(Component quitMessage) {
        this.quitMessage = quitMessage;
    }

    public String getQuitMessage() {
        return quitMessage == null ? null : LEGACY.serialize(quitMessage);
    }

    public void setQuitMessage(String quitMessage) {
        this.quitMessage = quitMessage == null ? null : LEGACY.deserialize(quitMessage);
    }


    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
