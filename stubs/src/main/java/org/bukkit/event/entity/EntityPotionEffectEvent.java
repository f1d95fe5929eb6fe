package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Stand-in for Bukkit's org.bukkit.event.entity.EntityPotionEffectEvent:
 * only the members IdentityMimic and the stand-in server use.
 */
public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private final PotionEffect oldEffect;
    private final PotionEffect newEffect;
    private final Cause cause;
    private final Action action;
    private boolean override;

    public EntityPotionEffectEvent(LivingEntity livingEntity, PotionEffect oldEffect, PotionEffect newEffect,
            Cause cause, Action action, boolean override) {
        super(livingEntity);
        this.oldEffect = oldEffect;
        this.newEffect = newEffect;
        this.cause = cause;
        this.action = action;
        this.override = override;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    /** The effect before the change; null when it is ADDED. */
    public PotionEffect getOldEffect() {
        return oldEffect;
    }

    /** The effect after the change; null when it is CLEARED or REMOVED. */
    public PotionEffect getNewEffect() {
        return newEffect;
    }

    public Cause getCause() {
        return cause;
    }

    public Action getAction() {
        return action;
    }

    public PotionEffectType getModifiedType() {
        return oldEffect == null ? newEffect.getType() : oldEffect.getType();
    }

    public boolean isOverride() {
        return override;
    }

    public void setOverride(boolean override) {
        this.override = override;
    }

    /** Stand-in for EntityPotionEffectEvent.Action. */
    public enum Action {
        ADDED, CHANGED, CLEARED, REMOVED
    }

    /** Stand-in for EntityPotionEffectEvent.Cause. */
    public enum Cause {
        /**
         * Bukkit's Cause has many more constants, such as AREA_EFFECT_CLOUD, BEACON and FOOD, but
         * only these seven exist here.
         */
        COMMAND, PLUGIN, POTION_DRINK, MILK, EXPIRATION, DEATH, UNKNOWN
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
