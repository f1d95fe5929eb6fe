/*
 * Imitates a Bukkit world: getHighestBlockYAt gives 63 anywhere, where Bukkit gives the top
 * non-air block's Y there, and spawnParticle does nothing, where Bukkit shows the particles.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Stand-in server: the one world ("world"), flat at y=64. Sounds are printed to the players in
 * hearing range; particles are not printed.
 */
final class StandinWorld implements World {

    private final StandinServer server;

    StandinWorld(StandinServer server) {
        this.server = server;
    }

    public String getName() {
        return "world";
    }

    public List<Player> getPlayers() {
        return new ArrayList<>(server.getOnlinePlayers());
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    public int getHighestBlockYAt(Location location) {
        return 63;
    }

    /** The thunder is heard by everyone. */
    public void strikeLightningEffect(Location loc) {
        for (Player p : server.getOnlinePlayers()) {
            ((StandinPlayer) p).out("sound", Sound.ENTITY_LIGHTNING_BOLT_THUNDER.name());
        }
    }

    /** Heard within 16 blocks (times the volume when louder). */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        double range = Math.max(16.0, 16.0 * volume);
        for (Player p : server.getOnlinePlayers()) {
            Location at = p.getLocation();
            double dx = at.getX() - location.getX();
            double dy = at.getY() - location.getY();
            double dz = at.getZ() - location.getZ();
            if (dx * dx + dy * dy + dz * dz <= range * range) {
                ((StandinPlayer) p).out("sound", sound.name());
            }
        }
    }

    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX,
            double offsetY, double offsetZ, double extra, T data) {
    }

    @Override
    public String toString() {
        return "CraftWorld{name=world}";
    }
}
