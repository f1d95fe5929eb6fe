package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;

/**
 * Stand-in for ProtocolLib's PacketContainer: a packet type and a handle, a new instance of the
 * (stand-in) Minecraft packet class of that type with empty fields.
 */
public class PacketContainer extends AbstractStructure {

    private final PacketType type;

    public PacketContainer(PacketType type) {
        super(newHandle(type));
        this.type = type;
    }

    public PacketType getType() {
        return type;
    }

    private static Object newHandle(PacketType type) {
        switch (type.name()) {
            case "PLAYER_INFO": return new ClientboundPlayerInfoUpdatePacket();
            case "PLAYER_INFO_REMOVE": return new ClientboundPlayerInfoRemovePacket();
            case "ENTITY_DESTROY": return new ClientboundRemoveEntitiesPacket();
            case "SCOREBOARD_TEAM": return new ClientboundSetPlayerTeamPacket();
            case "ENTITY_METADATA": return new ClientboundSetEntityDataPacket();
            case "SYSTEM_CHAT": return new ClientboundSystemChatPacket();
            case "SPAWN_ENTITY": return new ClientboundAddEntityPacket();
            case "ENTITY_HEAD_ROTATION": return new ClientboundRotateHeadPacket();
            case "ENTITY_TELEPORT": return new ClientboundTeleportEntityPacket();
            default: throw new IllegalArgumentException("The packet type " + type.name()
                    + " is not supported by the current Minecraft version.");
        }
    }
}
