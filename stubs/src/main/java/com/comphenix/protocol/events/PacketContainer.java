package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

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

    /** A new packet of the same type whose handle's fields hold the same values. */
    public PacketContainer shallowClone() {
        return copy(false);
    }

    /** As shallowClone, with each list field copied into a new list (their elements are immutable). */
    public PacketContainer deepClone() {
        return copy(true);
    }

    private PacketContainer copy(boolean deep) {
        PacketContainer copy = new PacketContainer(type);
        try {
            for (Class<?> c = handle.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    field.setAccessible(true);
                    Object value = field.get(handle);
                    // Here deepClone only puts each List field into a new list and shares every
                    // other value and every element, whereas ProtocolLib's deepClone copies the
                    // packet's values deeply.
                    field.set(copy.handle, deep && value instanceof List ? new ArrayList<>((List<?>) value) : value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return copy;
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
