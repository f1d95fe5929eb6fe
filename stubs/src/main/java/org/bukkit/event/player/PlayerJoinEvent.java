package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Stand-in for Bukkit's org.bukkit.event.player.PlayerJoinEvent:
 * only the members IdentityMimic and the stand-in server use.
 */
public class PlayerJoinEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private Component joinMessage;

    public PlayerJoinEvent(Player playerJoined, Component joinMessage) {
        super(playerJoined);
        this.joinMessage = joinMessage;
    }

    public PlayerJoinEvent(Player playerJoined, String joinMessage) {
        this(playerJoined, joinMessage == null ? null : LEGACY.deserialize(joinMessage));
    }

    public Component joinMessage() {
        return joinMessage;
    }

    public void joinMessage(Component joinMessage) {
        this.joinMessage = joinMessage;
    }

    public String getJoinMessage() {
        return joinMessage == null ? null : LEGACY.serialize(joinMessage);
    }

    public void setJoinMessage(String joinMessage) {
        this.joinMessage = joinMessage == null ? null : LEGACY.deserialize(joinMessage);
    }


    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
