/*
 * Gives a player-info action converter that works by enum name in both directions, so an action
 * Minecraft lacks, such as REMOVE_PLAYER, makes valueOf throw IllegalArgumentException; fromBukkit
 * also matches game modes by name and maps null to null.
 */
package com.comphenix.protocol.wrappers;

import com.comphenix.protocol.reflect.EquivalentConverter;

import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import org.bukkit.GameMode;

/** Stand-in for ProtocolLib's EnumWrappers: the player-info action and game-mode wrappers. */
public abstract class EnumWrappers {

    /** Stand-in for EnumWrappers.PlayerInfoAction (REMOVE_PLAYER has no 1.21.1 counterpart). */
    public enum PlayerInfoAction {
        ADD_PLAYER, INITIALIZE_CHAT, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY, UPDATE_DISPLAY_NAME,
        REMOVE_PLAYER
    }

    /** Stand-in for EnumWrappers.NativeGameMode. */
    public enum NativeGameMode {
        NOT_SET, SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR, NONE;

        public static NativeGameMode fromBukkit(GameMode mode) {
            return mode == null ? null : valueOf(mode.name());
        }
    }

    /** Converts to and from Minecraft's ClientboundPlayerInfoUpdatePacket.Action, by name. */
    public static EquivalentConverter<PlayerInfoAction> getPlayerInfoActionConverter() {
        return new EquivalentConverter<>() {
            @Override
            public Object getGeneric(PlayerInfoAction specific) {
                return ClientboundPlayerInfoUpdatePacket.Action.valueOf(specific.name());
            }

            @Override
            public PlayerInfoAction getSpecific(Object generic) {
                return PlayerInfoAction.valueOf(((Enum<?>) generic).name());
            }

            @Override
            public Class<PlayerInfoAction> getSpecificType() {
                return PlayerInfoAction.class;
            }
        };
    }
}
