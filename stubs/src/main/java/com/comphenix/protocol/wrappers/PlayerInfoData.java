/*
 * Turns an entry into a Minecraft Entry and back, and the chat session is always written as null.
 * NOT_SET, NONE and null game modes are all written as null. A null mode reads back as null, so
 * NOT_SET does not come back after a round trip. The four-argument constructor takes the profile's
 * id and sets listed to false.
 */
package com.comphenix.protocol.wrappers;

import com.comphenix.protocol.reflect.EquivalentConverter;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.world.level.GameType;

/**
 * Stand-in for ProtocolLib's PlayerInfoData: one player-info entry, converted to and from
 * Minecraft's ClientboundPlayerInfoUpdatePacket.Entry (without a chat session).
 */
public class PlayerInfoData {

    private final UUID profileId;
    private final int latency;
    private final boolean listed;
    private final EnumWrappers.NativeGameMode gameMode;
    private final WrappedGameProfile profile;
    private final WrappedChatComponent displayName;

    public PlayerInfoData(WrappedGameProfile profile, int latency, EnumWrappers.NativeGameMode gameMode,
                          WrappedChatComponent displayName) {
        this(profile.getUUID(), latency, false, gameMode, profile, displayName);
    }

    public PlayerInfoData(UUID profileId, int latency, boolean listed, EnumWrappers.NativeGameMode gameMode,
                          WrappedGameProfile profile, WrappedChatComponent displayName) {
        this.profileId = profileId;
        this.latency = latency;
        this.listed = listed;
        this.gameMode = gameMode;
        this.profile = profile;
        this.displayName = displayName;
    }

    public UUID getProfileId() {
        return profileId;
    }

    public WrappedGameProfile getProfile() {
        return profile;
    }

    public WrappedChatComponent getDisplayName() {
        return displayName;
    }

    /** Converts to and from ClientboundPlayerInfoUpdatePacket.Entry. */
    public static EquivalentConverter<PlayerInfoData> getConverter() {
        return new EquivalentConverter<>() {
            @Override
            public Object getGeneric(PlayerInfoData data) {
                GameType mode = data.gameMode == null || data.gameMode == EnumWrappers.NativeGameMode.NOT_SET
                        || data.gameMode == EnumWrappers.NativeGameMode.NONE ? null : GameType.valueOf(data.gameMode.name());
                return new ClientboundPlayerInfoUpdatePacket.Entry(data.profileId,
                        data.profile == null ? null : (GameProfile) data.profile.getHandle(), data.listed, data.latency,
                        mode, data.displayName == null ? null : (Component) data.displayName.getHandle(), null);
            }

            @Override
            public PlayerInfoData getSpecific(Object generic) {
                ClientboundPlayerInfoUpdatePacket.Entry entry = (ClientboundPlayerInfoUpdatePacket.Entry) generic;
                return new PlayerInfoData(entry.profileId(), entry.latency(), entry.listed(),
                        entry.gameMode() == null ? null : EnumWrappers.NativeGameMode.valueOf(entry.gameMode().name()),
                        entry.profile() == null ? null : WrappedGameProfile.fromHandle(entry.profile()),
                        entry.displayName() == null ? null : WrappedChatComponent.fromHandle(entry.displayName()));
            }

            @Override
            public Class<PlayerInfoData> getSpecificType() {
                return PlayerInfoData.class;
            }
        };
    }
}
