package standin;

import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.OfflinePlayer;

/** Stand-in server: a player who is not online (name known when they played here before). */
final class StandinOfflinePlayer implements OfflinePlayer {

    private final StandinServer server;
    private final UUID uuid;
    private final String name;

    StandinOfflinePlayer(StandinServer server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public boolean isOnline() {
        return server.getPlayer(uuid) != null;
    }

    public PlayerProfile getPlayerProfile() {
        return new StandinProfile(uuid, name);
    }

    public boolean isOp() {
        return server.isOp(uuid);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer p && uuid.equals(p.getUniqueId());
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
