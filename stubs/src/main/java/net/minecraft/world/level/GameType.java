package net.minecraft.world.level;

/** Stand-in for Minecraft's net.minecraft.world.level.GameType (a player-info entry's game mode). */
public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
