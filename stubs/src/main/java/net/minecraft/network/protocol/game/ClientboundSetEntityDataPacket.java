package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.syncher.SynchedEntityData;

/** Stand-in for Minecraft's ClientboundSetEntityDataPacket (ProtocolLib's ENTITY_METADATA). */
public class ClientboundSetEntityDataPacket {

    private final int id;
    private final List<SynchedEntityData.DataValue<?>> packedItems;

    /**
     * Starts empty; Minecraft's record takes the id and values.
     */
    public ClientboundSetEntityDataPacket() {
        this.id = 0;
        this.packedItems = new ArrayList<>();
    }
}
