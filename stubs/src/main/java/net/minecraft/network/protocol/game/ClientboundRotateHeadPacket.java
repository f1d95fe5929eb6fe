package net.minecraft.network.protocol.game;

/** Stand-in for Minecraft's ClientboundRotateHeadPacket (ProtocolLib's ENTITY_HEAD_ROTATION). */
public class ClientboundRotateHeadPacket {

    private final int entityId;
    private final byte yHeadRot;

    /**
     * Zeroed; Minecraft's constructor takes the entity and rotation.
     */
    public ClientboundRotateHeadPacket() {
        this.entityId = 0;
        this.yHeadRot = 0;
    }
}
