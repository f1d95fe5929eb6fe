package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Stand-in for Minecraft's ClientboundPlayerInfoRemovePacket (ProtocolLib's PLAYER_INFO_REMOVE). */
public class ClientboundPlayerInfoRemovePacket {

    private final List<UUID> profileIds;

    /**
     * Empty list; Minecraft's record takes the ids.
     */
    public ClientboundPlayerInfoRemovePacket() {
        this.profileIds = new ArrayList<>();
    }
}
