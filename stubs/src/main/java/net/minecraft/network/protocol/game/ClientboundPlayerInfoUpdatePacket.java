package net.minecraft.network.protocol.game;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.RemoteChatSession;
import net.minecraft.world.level.GameType;

/**
 * Stand-in for Minecraft 1.21.1's ClientboundPlayerInfoUpdatePacket (ProtocolLib's PLAYER_INFO):
 * the action set and the entry list that IdentityMimic's PlayerInfoPacketHandler finds by type.
 * A new packet, as ProtocolLib creates it, has an empty set and an empty list.
 */
public class ClientboundPlayerInfoUpdatePacket {

    private final EnumSet<Action> actions;
    private final List<Entry> entries;

    public ClientboundPlayerInfoUpdatePacket() {
        this.actions = EnumSet.noneOf(Action.class);
        this.entries = new ArrayList<>();
    }

    /** Stand-in for ClientboundPlayerInfoUpdatePacket.Action. */
    public enum Action {
        ADD_PLAYER, INITIALIZE_CHAT, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY, UPDATE_DISPLAY_NAME
    }

    /** Stand-in for ClientboundPlayerInfoUpdatePacket.Entry: the seven components of 1.21.1. */
    public record Entry(UUID profileId, GameProfile profile, boolean listed, int latency, GameType gameMode,
                        Component displayName, RemoteChatSession.Data chatSession) {
    }
}
