package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;

/**
 * Stand-in for Bukkit's org.bukkit.World: only the members IdentityMimic calls. The particle and sound
 * overloads are default methods ending in the one abstract overload the stand-in server implements.
 */
public interface World {

    String getName();

    List<Player> getPlayers();

    Location getSpawnLocation();

    int getHighestBlockYAt(Location location);

    void strikeLightningEffect(Location loc);

    void playSound(Location location, Sound sound, float volume, float pitch);

    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX,
            double offsetY, double offsetZ, double extra, T data);

    default void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        spawnParticle(particle, location.getX(), location.getY(), location.getZ(), count, offsetX, offsetY, offsetZ,
                extra, null);
    }

    default void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX,
            double offsetY, double offsetZ, double extra) {
        spawnParticle(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, null);
    }
}
