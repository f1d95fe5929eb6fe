package org.bukkit.block;

/** Stand-in for Bukkit's org.bukkit.block.Block: a block in a world (the stand-in world has plain ones). */
public interface Block {
}
