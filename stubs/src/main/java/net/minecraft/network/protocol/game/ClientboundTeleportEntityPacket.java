package net.minecraft.network.protocol.game;

/** Stand-in for Minecraft 1.21.1's ClientboundTeleportEntityPacket (ProtocolLib's ENTITY_TELEPORT). */
public class ClientboundTeleportEntityPacket {

    private final int id;
    private final double x;
    private final double y;
    private final double z;
    private final byte yRot;
    private final byte xRot;
    private final boolean onGround;

    /**
     * Zeroed fields; Minecraft's constructor copies them from an entity.
     */
    public ClientboundTeleportEntityPacket() {
        this.id = 0;
        this.x = 0;
        this.y = 0;
        this.z = 0;
        this.yRot = 0;
        this.xRot = 0;
        this.onGround = false;
    }
}
