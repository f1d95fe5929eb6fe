package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.plugin.Plugin;

import com.destroystokyo.paper.profile.PlayerProfile;

import net.kyori.adventure.text.Component;

/**
 * Stand-in for Paper's org.bukkit.entity.Player: only the members IdentityMimic calls. Adventure's
 * Audience methods (sendMessage(Component), sendActionBar(Component), ...) come from CommandSender.
 * The particle overloads are default methods ending in the one abstract overload.
 */
public interface Player extends HumanEntity, OfflinePlayer {

    String getDisplayName();

    void setDisplayName(String name);

    Component displayName();

    void displayName(Component displayName);

    String getPlayerListName();

    void setPlayerListName(String name);

    @Override
    PlayerProfile getPlayerProfile();

    void setPlayerProfile(PlayerProfile profile);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void sendActionBar(String message);

    void playSound(Location location, Sound sound, float volume, float pitch);

    /** Plays a sound by its key (e.g. a resource-pack sound). */
    void playSound(Location location, String sound, float volume, float pitch);

    void stopSound(Sound sound);

    void chat(String msg);

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);

    int getPing();

    int getLevel();

    void setLevel(int level);

    boolean isSprinting();

    boolean isSneaking();

    boolean isFlying();

    void setFlying(boolean value);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX,
            double offsetY, double offsetZ, double extra, T data);

    default void spawnParticle(Particle particle, Location location, int count) {
        spawnParticle(particle, location.getX(), location.getY(), location.getZ(), count, 0, 0, 0, 1, null);
    }

    default void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        spawnParticle(particle, location.getX(), location.getY(), location.getZ(), count, offsetX, offsetY, offsetZ,
                extra, null);
    }

    default <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, T data) {
        spawnParticle(particle, location.getX(), location.getY(), location.getZ(), count, offsetX, offsetY, offsetZ,
                1, data);
    }
}
