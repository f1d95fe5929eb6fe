package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Stand-in for Minecraft's ClientboundSetPlayerTeamPacket (ProtocolLib's SCOREBOARD_TEAM): method
 * (0 create, 1 remove, 2 update, 3 add players, 4 remove players), team name, member names and
 * the optional Parameters, the fields IdentityMimic's NametagPacketHandler finds by type.
 */
public class ClientboundSetPlayerTeamPacket {

    private final int method;
    private final String name;
    private final Collection<String> players;
    private final Optional<Parameters> parameters;

    public ClientboundSetPlayerTeamPacket() {
        this.method = 0;
        this.name = "";
        this.players = new ArrayList<>();
        this.parameters = Optional.empty();
    }

    /** Stand-in for ClientboundSetPlayerTeamPacket.Parameters: display name, prefix, suffix. */
    public static class Parameters {

        private final Component displayName;
        private final Component playerPrefix;
        private final Component playerSuffix;

        public Parameters(PlayerTeam team) {
            this.displayName = team.getDisplayName();
            this.playerPrefix = team.getPlayerPrefix();
            this.playerSuffix = team.getPlayerSuffix();
        }

        public Component getDisplayName() {
            return displayName;
        }

        public Component getPlayerPrefix() {
            return playerPrefix;
        }

        public Component getPlayerSuffix() {
            return playerSuffix;
        }
    }
}
