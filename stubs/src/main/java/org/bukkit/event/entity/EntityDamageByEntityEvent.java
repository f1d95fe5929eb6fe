package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;

/**
 * Stand-in for Bukkit's org.bukkit.event.entity.EntityDamageByEntityEvent:
 * only the members IdentityMimic and the stand-in server use.
 */
public class EntityDamageByEntityEvent extends EntityDamageEvent {

    /**
     * This stub gives the event its own HandlerList, but in Bukkit this event has none and shares
     * the list of EntityDamageEvent.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }


    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
