package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

/** Stand-in server: a block of the stand-in world (and its captured state). */
final class StandinBlock implements Block, BlockState {

    private final Material type;
    private final Location location;

    StandinBlock(Material type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    @Override
    public String toString() {
        return "CraftBlock{type=" + type + ",x=" + location.getBlockX() + ",y=" + location.getBlockY() + ",z="
                + location.getBlockZ() + "}";
    }
}
