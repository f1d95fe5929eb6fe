package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Stand-in for Bukkit's org.bukkit.event.entity.PlayerDeathEvent:
 * only the members IdentityMimic and the stand-in server use.
 */
public class PlayerDeathEvent extends EntityDeathEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    /**
     * Unlike Bukkit's, this stub has no keep-inventory, keep-level or new-experience settings,
     * only the drops, dropped experience and message.
     */
    private Component deathMessage;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, Component deathMessage) {
        super(player, drops, droppedExp);
        this.deathMessage = deathMessage;
    }

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, String deathMessage) {
        this(player, drops, droppedExp,
                deathMessage == null ? null : LEGACY.deserialize(deathMessage));
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    public Player getPlayer() {
        return (Player) entity;
    }

    public Component deathMessage() {
        return deathMessage;
    }

    public void deathMessage(Component deathMessage) {
        this.deathMessage = deathMessage;
    }

    /** The death message as legacy (section-sign) text; null when there is none. */
    public String getDeathMessage() {
        return deathMessage == null ? null : LEGACY.serialize(deathMessage);
    }

    public void setDeathMessage(String deathMessage) {
        this.deathMessage = deathMessage == null ? null
                : LEGACY.deserialize(deathMessage);
    }


    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
