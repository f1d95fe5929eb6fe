package net.minecraft.network.chat;

import java.util.UUID;

/**
 * Stand-in for Minecraft's net.minecraft.network.chat.RemoteChatSession: only its Data, the type
 * of a player-info entry's chat session (always null in the stand-in).
 */
public record RemoteChatSession(UUID sessionId) {

    /** Stand-in for RemoteChatSession.Data. */
    public record Data(UUID sessionId) {
    }
}
