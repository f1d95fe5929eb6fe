package org.bukkit.block;

import org.bukkit.Material;

/** Stand-in for Bukkit's org.bukkit.block.BlockState: a captured block state. */
public interface BlockState {

    Material getType();
}
