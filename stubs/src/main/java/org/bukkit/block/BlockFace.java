package org.bukkit.block;

/** Stand-in for Bukkit's org.bukkit.block.BlockFace. */
public enum BlockFace {
    NORTH, EAST, SOUTH, WEST, UP, DOWN, SELF
}
