package net.minecraft.world.scores;

/**
 * Stand-in for Minecraft's net.minecraft.world.scores.Scoreboard: only an owner for a PlayerTeam,
 * as IdentityMimic's NametagPacketHandler builds one.
 */
public class Scoreboard {

    public Scoreboard() {
    }
}
