package net.minecraft.network.protocol.game;

import java.util.UUID;

import org.bukkit.entity.EntityType;

/**
 * Stand-in for Minecraft's ClientboundAddEntityPacket (ProtocolLib's SPAWN_ENTITY, which also
 * spawns players since 1.20.2). The type is held as Bukkit's EntityType, the value ProtocolLib's
 * entity-type modifier exchanges; Minecraft's velocity, head-yaw and data fields are left out.
 */
public class ClientboundAddEntityPacket {

    private final int id;
    private final UUID uuid;
    private final EntityType type;
    private final double x;
    private final double y;
    private final double z;
    private final byte xRot;
    private final byte yRot;

    public ClientboundAddEntityPacket() {
        this.id = 0;
        this.uuid = null;
        this.type = null;
        this.x = 0;
        this.y = 0;
        this.z = 0;
        this.xRot = 0;
        this.yRot = 0;
    }
}
