package org.bukkit.event.inventory;

/** Stand-in for Bukkit's org.bukkit.event.inventory.InventoryAction. */
public enum InventoryAction {
    /**
     * Bukkit's InventoryAction has many more constants, such as PICKUP_ONE, SWAP_WITH_CURSOR and
     * HOTBAR_SWAP.
     */
    NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, MOVE_TO_OTHER_INVENTORY, UNKNOWN
}
