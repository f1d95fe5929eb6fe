package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's ClientboundSystemChatPacket (ProtocolLib's SYSTEM_CHAT). */
public class ClientboundSystemChatPacket {

    private final Component content;
    private final boolean overlay;

    /**
     * Null content; Minecraft's record takes content and overlay.
     */
    public ClientboundSystemChatPacket() {
        this.content = null;
        this.overlay = false;
    }
}
