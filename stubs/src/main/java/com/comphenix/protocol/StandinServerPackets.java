package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.EnumWrappers.PlayerInfoAction;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedGameProfile;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/**
 * Stand-in only (no ProtocolLib counterpart): builds the packets Paper itself sends when a player
 * joins, quits, is shown or hidden, or gets a new profile. The stand-in server sends them with
 * ProtocolLibrary.getProtocolManager().sendServerPacket(viewer, packet), so they pass through the
 * packet listeners as on a real server.
 */
public final class StandinServerPackets {

    private StandinServerPackets() {
    }

    /** PLAYER_INFO adding the player with its current profile (name, id, textures). */
    public static PacketContainer playerInfoAdd(Player shown) {
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.PLAYER_INFO);
        packet.getPlayerInfoActions().write(0, EnumSet.of(PlayerInfoAction.ADD_PLAYER, PlayerInfoAction.UPDATE_LISTED,
                PlayerInfoAction.UPDATE_GAME_MODE, PlayerInfoAction.UPDATE_LATENCY, PlayerInfoAction.UPDATE_DISPLAY_NAME));
        WrappedGameProfile profile = WrappedGameProfile.fromPlayer(shown);
        String listName = shown.getPlayerListName();
        WrappedChatComponent displayName = listName == null || listName.equals(profile.getName())
                ? null : WrappedChatComponent.fromText(listName);
        packet.getPlayerInfoDataLists().write(0, List.of(new PlayerInfoData(shown.getUniqueId(), shown.getPing(), true,
                EnumWrappers.NativeGameMode.fromBukkit(shown.getGameMode()), profile, displayName)));
        return packet;
    }

    /** PLAYER_INFO_REMOVE for one profile id. */
    public static PacketContainer playerInfoRemove(UUID id) {
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.PLAYER_INFO_REMOVE);
        packet.getUUIDLists().write(0, List.of(id));
        return packet;
    }

    /** SPAWN_ENTITY of the player's entity at its location. */
    public static PacketContainer spawnPlayer(Player shown) {
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.SPAWN_ENTITY);
        Location location = shown.getLocation();
        packet.getIntegers().write(0, shown.getEntityId());
        packet.getUUIDs().write(0, shown.getUniqueId());
        packet.getEntityTypeModifier().write(0, EntityType.PLAYER);
        packet.getDoubles().write(0, location.getX());
        packet.getDoubles().write(1, location.getY());
        packet.getDoubles().write(2, location.getZ());
        packet.getBytes().write(0, (byte) (location.getPitch() * 256.0f / 360.0f));
        packet.getBytes().write(1, (byte) (location.getYaw() * 256.0f / 360.0f));
        return packet;
    }

    /** ENTITY_DESTROY of one entity. */
    public static PacketContainer entityDestroy(int entityId) {
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.ENTITY_DESTROY);
        packet.getIntLists().write(0, List.of(entityId));
        return packet;
    }
}
