package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Stand-in for Bukkit's org.bukkit.entity.LivingEntity: only the members IdentityMimic calls. */
public interface LivingEntity extends Attributable, Damageable {

    Location getEyeLocation();

    Player getKiller();

    boolean isSwimming();

    boolean addPotionEffect(PotionEffect effect);

    /** Deprecated in Bukkit: force is no longer needed; the same as addPotionEffect(effect). */
    @Deprecated
    default boolean addPotionEffect(PotionEffect effect, boolean force) {
        return addPotionEffect(effect);
    }

    void removePotionEffect(PotionEffectType type);

    boolean hasPotionEffect(PotionEffectType type);

    PotionEffect getPotionEffect(PotionEffectType type);

    Collection<PotionEffect> getActivePotionEffects();
}
