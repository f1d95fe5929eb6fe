package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Minecraft's ClientboundRemoveEntitiesPacket (ProtocolLib's ENTITY_DESTROY): the
 * ids as a List of Integer (Minecraft's is a fastutil IntList).
 */
public class ClientboundRemoveEntitiesPacket {

    private final List<Integer> entityIds;

    public ClientboundRemoveEntitiesPacket() {
        this.entityIds = new ArrayList<>();
    }
}
