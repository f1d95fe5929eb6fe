package org.bukkit.block;

/** Stand-in for Bukkit's org.bukkit.block.BlockState: a captured block state. */
public interface BlockState {
}
