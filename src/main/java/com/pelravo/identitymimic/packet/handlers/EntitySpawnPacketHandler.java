package com.pelravo.identitymimic.packet.handlers;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.disguise.DisguiseManager;
import com.pelravo.identitymimic.packet.cache.SkinCache;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Player spawn packets (SPAWN_ENTITY since 1.20.2): when a disguised player's entity is spawned
 * for another viewer, the identity's stored skin is put in the skin cache so that the player-info
 * spoofing finds it. Also sends the CHAOS-tier position glitch (ENTITY_TELEPORT out of place, then
 * back).
 */
public class EntitySpawnPacketHandler {

    /** Ticks the viewer sees the disguised player out of place. */
    private static final long GLITCH_TICKS = 3L;

    private final IdentityMimic plugin;
    private final DisguiseManager disguiseManager;
    private final SkinCache skinCache;
    private final ProtocolManager protocolManager;

    private PacketAdapter spawnListener;

    public EntitySpawnPacketHandler(IdentityMimic plugin, DisguiseManager disguiseManager, SkinCache skinCache) {
        this.plugin = plugin;
        this.disguiseManager = disguiseManager;
        this.skinCache = skinCache;
        this.protocolManager = ProtocolLibrary.getProtocolManager();
    }

    /**
     * Registers the listener on SPAWN_ENTITY. A failure is logged, not thrown: PacketManager
     * registers all handlers in one try, and a throw would switch every packet method off.
     */
    public void register() {
        try {
            spawnListener = new PacketAdapter(plugin, ListenerPriority.HIGH,
                    PacketType.Play.Server.SPAWN_ENTITY) {
                @Override
                public void onPacketSending(PacketEvent event) {
                    handleSpawnPacket(event);
                }
            };

            protocolManager.addPacketListener(spawnListener);

            if (plugin.getConfigManager().isDebugMode()) {
                plugin.getLogger().info("[PACKET] EntitySpawnPacketHandler registered");
            }
        } catch (Exception e) {
            spawnListener = null;
            plugin.getLogger().warning("[PACKET] EntitySpawnPacketHandler not registered: " + e.getMessage());
        }
    }

    /**
     * Removes the packet listener.
     */
    public void unregister() {
        if (spawnListener != null) {
            protocolManager.removePacketListener(spawnListener);
            spawnListener = null;
        }
    }

    /**
     * For the spawn of a disguised player seen by someone else, caches the identity's stored skin.
     * The packet itself is not changed: the client takes the skin from the player-info entry of
     * the same UUID.
     */
    private void handleSpawnPacket(PacketEvent event) {
        if (event.isCancelled()) return;
        if (!disguiseManager.hasActiveDisguises()) return;

        try {
            UUID entityUUID = event.getPacket().getUUIDs().read(0);
            // Mobs and NPCs have no online player with their UUID.
            Player spawned = entityUUID == null ? null : Bukkit.getPlayer(entityUUID);
            if (spawned == null || !disguiseManager.isDisguised(entityUUID)) return;
            if (event.getPlayer().getUniqueId().equals(entityUUID)) return;

            disguiseManager.getSession(entityUUID)
                    .flatMap(session -> plugin.getIdentityManager().getIdentity(session.getActiveIdentityUUID()))
                    .filter(identity -> identity.getSkin() != null)
                    // With a stored skin as fallback getOrFetch caches it and queues no fetch.
                    .ifPresent(identity -> skinCache.getOrFetch(identity.getOriginalPlayerName(), identity.getSkin()));
        } catch (Exception e) {
            // Spawn packets of other layouts pass unchanged.
        }
    }

    /**
     * CHAOS-tier glitch: the viewer sees the disguised player 1 to 2.5 blocks off on each
     * horizontal axis, and GLITCH_TICKS later back where the player then is.
     */
    public void sendGlitchPositionDesync(Player viewer, Player disguised) {
        if (viewer == null || disguised == null || !viewer.isOnline() || !disguised.isOnline()) return;

        ThreadLocalRandom random = ThreadLocalRandom.current();
        double dx = (random.nextBoolean() ? 1 : -1) * (1.0 + random.nextDouble() * 1.5);
        double dz = (random.nextBoolean() ? 1 : -1) * (1.0 + random.nextDouble() * 1.5);
        Location offset = disguised.getLocation().clone().add(dx, 0, dz);
        sendTeleport(viewer, disguised.getEntityId(), offset);

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (viewer.isOnline() && disguised.isOnline()) {
                sendTeleport(viewer, disguised.getEntityId(), disguised.getLocation());
            }
        }, GLITCH_TICKS);
    }

    /**
     * ENTITY_TELEPORT (1.21.1 layout): entity id, x/y/z, yaw and pitch as angle bytes, on-ground.
     */
    private void sendTeleport(Player viewer, int entityId, Location location) {
        try {
            PacketContainer teleport = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
            teleport.getIntegers().write(0, entityId);
            teleport.getDoubles().write(0, location.getX());
            teleport.getDoubles().write(1, location.getY());
            teleport.getDoubles().write(2, location.getZ());
            // Angles as bytes: 256 steps per full turn.
            teleport.getBytes().write(0, (byte) (location.getYaw() * 256.0f / 360.0f));
            teleport.getBytes().write(1, (byte) (location.getPitch() * 256.0f / 360.0f));
            teleport.getBooleans().write(0, true);
            protocolManager.sendServerPacket(viewer, teleport);
        } catch (Exception e) {
            if (plugin.getConfigManager().isDebugMode()) {
                plugin.getLogger().warning("[PACKET] Glitch teleport failed: " + e.getMessage());
            }
        }
    }
}
