/*
 * When a player who is not disguised gains, changes or loses a potion effect, the same change is
 * copied onto every other online player whose disguise name matches that player's name. Additions
 * come with particles, a sound and a chat notice. The activelyMirroring set marks each mimic while
 * its effects are being changed, so the potion events those changes raise are ignored instead of
 * being mirrored again.
 */
package com.pelravo.identitymimic.listeners;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.disguise.DisguiseManager;
import com.pelravo.identitymimic.util.TextUtils;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.potion.PotionEffect;

public class PotionMirrorListener implements Listener {

    private final IdentityMimic plugin;
    /**
     * Holds the UUIDs of mimics whose effects this listener is changing right now; it is
     * concurrent so reads during nested events do not need a lock.
     */
    private final Set<UUID> activelyMirroring = ConcurrentHashMap.newKeySet();

    public PotionMirrorListener(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    /**
     * With ignoreCancelled, an effect that an earlier handler blocked is never mirrored.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPotionEffect(EntityPotionEffectEvent event) {
        // Only players are sources; effects on other entities are ignored.
        if (!(event.getEntity() instanceof Player realPlayer)) return;
        UUID realPlayerUUID = realPlayer.getUniqueId();

        // Prevent infinite recursion
        if (activelyMirroring.contains(realPlayerUUID)) return;

        DisguiseManager dm = plugin.getCoreManager().getDisguiseManager();
        // Without a disguise manager nothing can be matched, so the event is left alone.
        if (dm == null) return;

        // Only synchronize events when the player is NOT currently wearing a disguise of their own!
        if (dm.isDisguised(realPlayerUUID)) return;

        String realPlayerName = realPlayer.getName();
        EntityPotionEffectEvent.Action action = event.getAction();

        // Only ADDED, CHANGED and REMOVED are handled; any other action falls through and nothing
        // is done.
        if (action == EntityPotionEffectEvent.Action.ADDED || action == EntityPotionEffectEvent.Action.CHANGED) {
            PotionEffect newEffect = event.getNewEffect();
            if (newEffect == null) return;

            // Iterate over online players to mirror buffs onto anyone currently wearing this disguise
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (other.getUniqueId().equals(realPlayerUUID)) continue; // skip self
                if (activelyMirroring.contains(other.getUniqueId())) continue; // skip if busy

                // Only disguised players can be mimics; ifPresent below also covers a session that
                // is absent.
                if (!dm.isDisguised(other.getUniqueId())) continue;

                dm.getSession(other.getUniqueId()).ifPresent(otherSession -> {
                    // The disguise name is compared to the source's real name case-insensitively,
                    // so "Steve" matches "steve".
                    if (otherSession.getDisguisedName().equalsIgnoreCase(realPlayerName)) {
                        // Match found! Sync this potion effect!
                        PotionEffect existing = other.getPotionEffect(newEffect.getType());
                        
                        // Skip if the mimic already has an equal-or-better effect
                        if (existing != null && existing.getAmplifier() >= newEffect.getAmplifier()) {
                            // Durations are in ticks. If a mimic has amplifier 1 at 600 ticks and
                            // the new effect is amplifier 1 at 620, the gap is 20, under 40, so it
                            // is skipped. At 700 ticks the gap is 100, so the effect is reapplied.
                            // A lower existing amplifier is always overwritten.
                            if (Math.abs(existing.getDuration() - newEffect.getDuration()) < 40) {
                                return; // Durations are already close enough
                            }
                        }

                        // The mimic is marked before the change, so the nested event for the mimic
                        // returns at the recursion check.
                        activelyMirroring.add(other.getUniqueId());
                        try {
                            // Apply clone effect
                            other.addPotionEffect(newEffect, true); // true to force overwrite

                            // Visual and sound feedback
                            other.getWorld().spawnParticle(Particle.WITCH, other.getLocation().add(0, 1, 0), 25, 0.4, 0.6, 0.4, 0.05);
                            other.getWorld().spawnParticle(Particle.PORTAL, other.getLocation().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.02);
                            other.playSound(other.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.2f);

                            TextUtils.sendPremiumMessage(other, "&d✦ Synchronized &f" + formatEffectName(newEffect) + " &dfrom real &e" + realPlayerName);
                        } catch (Exception ignored) {
                        } finally {
                            // Runs even if a call above throws, so the mimic never stays marked
                            // and blocked from later mirrors.
                            activelyMirroring.remove(other.getUniqueId());
                        }
                    }
                });
            }
        } else if (action == EntityPotionEffectEvent.Action.REMOVED) {
            PotionEffect oldEffect = event.getOldEffect();
            if (oldEffect == null) return;

            for (Player other : Bukkit.getOnlinePlayers()) {
                if (other.getUniqueId().equals(realPlayerUUID)) continue;
                if (activelyMirroring.contains(other.getUniqueId())) continue;
                if (!dm.isDisguised(other.getUniqueId())) continue;

                dm.getSession(other.getUniqueId()).ifPresent(otherSession -> {
                    if (otherSession.getDisguisedName().equalsIgnoreCase(realPlayerName)) {
                        // Nothing happens when the mimic lacks the effect type, which avoids
                        // feedback for a no-op.
                        if (!other.hasPotionEffect(oldEffect.getType())) return;

                        activelyMirroring.add(other.getUniqueId());
                        try {
                            // Removes by type only, so the mimic loses that effect whatever its
                            // amplifier or source.
                            other.removePotionEffect(oldEffect.getType());

                            other.getWorld().spawnParticle(Particle.WHITE_SMOKE, other.getLocation().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.02);
                            other.playSound(other.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.8f, 0.8f);
                        } catch (Exception ignored) {
                        } finally {
                            activelyMirroring.remove(other.getUniqueId());
                        }
                    }
                });
            }
        }
    }

    /**
     * Turns a type named FAST_DIGGING with amplifier 1 into "Fast digging 2"; amplifier 0 shows as
     * level 1.
     */
    private String formatEffectName(PotionEffect effect) {
        String name = effect.getType().getName().replace("_", " ").toLowerCase();
        return name.substring(0, 1).toUpperCase() + name.substring(1) + " " + (effect.getAmplifier() + 1);
    }
}
