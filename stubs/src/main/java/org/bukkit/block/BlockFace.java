package org.bukkit.block;

/** Stand-in for Bukkit's org.bukkit.block.BlockFace. */
public enum BlockFace {
    UP, DOWN, SELF
}
