package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's net.minecraft.world.scores.PlayerTeam: name, display name, prefix and
 * suffix, which IdentityMimic's NametagPacketHandler sets to build team-packet parameters.
 */
public class PlayerTeam {

    private final String name;
    private Component displayName;
    private Component playerPrefix;
    private Component playerSuffix;

    /**
     * The scoreboard is ignored, and prefix and suffix stay null rather than Minecraft's empty
     * component.
     */
    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.name = name;
        this.displayName = Component.literal(name);
    }

    public Component getDisplayName() {
        return displayName;
    }

    public void setDisplayName(Component displayName) {
        this.displayName = displayName;
    }

    public Component getPlayerPrefix() {
        return playerPrefix;
    }

    public void setPlayerPrefix(Component playerPrefix) {
        this.playerPrefix = playerPrefix;
    }

    public Component getPlayerSuffix() {
        return playerSuffix;
    }

    public void setPlayerSuffix(Component playerSuffix) {
        this.playerSuffix = playerSuffix;
    }
}
