package com.pelravo.identitymimic.util;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Utility class for handling sounds and particles safely across versions.
 * Ensures no IllegalArgumentException crashes for invalid enum names.
 */
public class SoundUtil {
    
    /**
     * Safely plays a sound at a location
     * 
     * @param loc The location to play the sound
     * @param primarySound The primary sound name to try
     * @param fallbackSound The fallback sound name if primary fails
     * @param volume Volume
     * @param pitch Pitch
     */
    public static void playSound(Location loc, String primarySound, String fallbackSound, float volume, float pitch) {
        // Without a world there is nowhere to play the sound, so the call does nothing.
        if (loc == null || loc.getWorld() == null) {
            return;
        }
        
        // Only IllegalArgumentException is caught, so a null primary name makes valueOf throw
        // NullPointerException to the caller. The try also covers playSound, so an
        // IllegalArgumentException raised while playing also leads to the fallback.
        try {
            Sound sound = Sound.valueOf(primarySound);
            loc.getWorld().playSound(loc, sound, volume, pitch);
        } catch (IllegalArgumentException e) {
            // Try fallback sound
            if (fallbackSound != null) {
                // With a null fallback, a failed primary ends silently.
                try {
                    Sound sound = Sound.valueOf(fallbackSound);
                    loc.getWorld().playSound(loc, sound, volume, pitch);
                } catch (IllegalArgumentException e2) {
                    // Silent fallback - no crash
                }
            }
        }
    }
    
    /**
     * Safely plays a sound to a specific player
     * 
     * @param player The player to hear the sound
     * @param loc The location context for the sound
     * @param primarySound The primary sound name to try
     * @param fallbackSound The fallback sound name if primary fails
     * @param volume Volume
     * @param pitch Pitch
     */
    public static void playSound(Player player, Location loc, String primarySound, String fallbackSound, float volume, float pitch) {
        // Null or offline players are skipped. loc is passed on unchecked as the point the sound
        // comes from.
        if (player == null || !player.isOnline()) {
            return;
        }
        
        try {
            Sound sound = Sound.valueOf(primarySound);
            player.playSound(loc, sound, volume, pitch);
        } catch (IllegalArgumentException e) {
            // Try fallback sound
            if (fallbackSound != null) {
                try {
                    Sound sound = Sound.valueOf(fallbackSound);
                    player.playSound(loc, sound, volume, pitch);
                } catch (IllegalArgumentException e2) {
                    // Silent fallback - no crash
                }
            }
        }
    }
    
    /**
     * Safely spawns a particle at a location
     * 
     * @param loc The location to spawn the particle
     * @param primaryParticle The primary particle name to try
     * @param fallbackParticle The fallback particle name if primary fails
     * @param count Number of particles to spawn
     * @param offsetX X offset for particle spread
     * @param offsetY Y offset for particle spread
     * @param offsetZ Z offset for particle spread
     * @param speed Particle speed
     */
    public static void spawnParticle(Location loc, String primaryParticle, String fallbackParticle, 
                                   int count, double offsetX, double offsetY, double offsetZ, double speed) {
        if (loc == null || loc.getWorld() == null) {
            return;
        }
        
        // A particle that requires a data object throws IllegalArgumentException from
        // spawnParticle when none is given. That case is handled the same way as an unknown name.
        try {
            Particle particle = Particle.valueOf(primaryParticle);
            loc.getWorld().spawnParticle(particle, loc, count, offsetX, offsetY, offsetZ, speed);
        } catch (IllegalArgumentException e) {
            // Try fallback particle
            if (fallbackParticle != null) {
                try {
                    Particle particle = Particle.valueOf(fallbackParticle);
                    loc.getWorld().spawnParticle(particle, loc, count, offsetX, offsetY, offsetZ, speed);
                } catch (IllegalArgumentException e2) {
                    // Silent fallback - no crash
                }
            }
        }
    }
    
    /**
     * Safely gets a Particle enum value with fallback
     * 
     * @param primaryParticle The primary particle name to try
     * @param fallbackParticle The fallback particle name if primary fails
     * @return the resolved Particle, never null
     */
    public static Particle getParticle(String primaryParticle, String fallbackParticle) {
        // Resolution order is primary, fallback, "SMOKE", "SMOKE_NORMAL", then the FLAME constant.
        // FLAME is referenced directly, so the result is never null.
        try {
            return Particle.valueOf(primaryParticle);
        } catch (IllegalArgumentException e) {
            // Try fallback particle
            if (fallbackParticle != null) {
                try {
                    return Particle.valueOf(fallbackParticle);
                } catch (IllegalArgumentException e2) {
                    // Generic smoke particle under either of its names
                    try {
                        return Particle.valueOf("SMOKE");
                    } catch (IllegalArgumentException e3) {
                        try {
                            return Particle.valueOf("SMOKE_NORMAL");
                        } catch (IllegalArgumentException e4) {
                            // Final ultimate fallback
                            return Particle.FLAME;
                        }
                    }
                }
            }
        }
        
        // No fallback given: try basic particles
        try {
            // Reached only when fallback is null. It runs the same smoke chain as above.
            return Particle.valueOf("SMOKE");
        } catch (IllegalArgumentException e) {
            try {
                return Particle.valueOf("SMOKE_NORMAL");
            } catch (IllegalArgumentException e2) {
                return Particle.FLAME;
            }
        }
    }
    
    /**
     * Safely gets a PotionEffectType with fallback resolution
     * 
     * @param primary The primary effect name to try
     * @param fallback The fallback effect name if primary fails
     * @return PotionEffectType or null if neither found
     */
    public static PotionEffectType getPotionEffect(String primary, String fallback) {
        // getByName returns null for unknown names rather than throwing, so no catch is needed and
        // the caller must handle null.
        PotionEffectType type = PotionEffectType.getByName(primary);
        if (type == null && fallback != null) {
            type = PotionEffectType.getByName(fallback);
        }
        return type;
    }
    
    /**
     * Safely applies a potion effect to a living entity
     * 
     * @param entity The entity to apply the effect to
     * @param primary The primary effect name to try
     * @param fallback The fallback effect name if primary not found
     * @param duration Duration in ticks
     * @param amplifier Effect amplifier (0 = level 1)
     * @param ambient Whether the effect is ambient
     * @param particles Whether to show particles
     */
    public static void applyPotionEffect(LivingEntity entity, String primary, String fallback, 
                                       int duration, int amplifier, boolean ambient, boolean particles) {
        if (entity == null) {
            return;
        }
        
        // An unresolved name skips the effect without any report.
        PotionEffectType type = getPotionEffect(primary, fallback);
        if (type != null) {
            // Duration is in ticks at 20 per second, so 100 gives 5 seconds. An amplifier of 1
            // gives level II.
            entity.addPotionEffect(new PotionEffect(type, duration, amplifier, ambient, particles));
        }
    }
    
    /**
     * Safely applies a potion effect with default parameters
     * 
     * @param entity The entity to apply the effect to
     * @param primary The primary effect name to try
     * @param fallback The fallback effect name if primary not found
     * @param duration Duration in ticks
     * @param amplifier Effect amplifier (0 = level 1)
     */
    public static void applyPotionEffect(LivingEntity entity, String primary, String fallback, 
                                       int duration, int amplifier) {
        // Defaults to not ambient, with particles shown.
        applyPotionEffect(entity, primary, fallback, duration, amplifier, false, true);
    }
}
