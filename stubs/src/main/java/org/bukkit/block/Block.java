package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** Stand-in for Bukkit's org.bukkit.block.Block: a block in a world (the stand-in world has plain ones). */
public interface Block {

    Material getType();

    World getWorld();

    Location getLocation();
}
