package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * Stand-in for Bukkit's org.bukkit.inventory.InventoryView (an interface in 1.21.1): what a player has
 * open, the top inventory then the player's own. Raw slots count the top inventory first; the slot
 * helpers are default methods over getTopInventory/getBottomInventory.
 */
public interface InventoryView {

    int OUTSIDE = -999;

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    String getTitle();

    /** The inventory a raw slot belongs to; null for OUTSIDE or a negative slot. */
    default Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot < 0) {
            return null;
        }
        return rawSlot < getTopInventory().getSize() ? getTopInventory() : getBottomInventory();
    }

    /**
     * The slot index within the inventory the raw slot belongs to. Below the top inventory come the
     * player's 27 main slots (9-35) and then the hotbar (0-8), as in Bukkit.
     */
    default int convertSlot(int rawSlot) {
        int topSize = getTopInventory().getSize();
        if (rawSlot < topSize) {
            return rawSlot;
        }
        int slot = rawSlot - topSize;
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    default ItemStack getItem(int slot) {
        Inventory inventory = getInventory(slot);
        return inventory == null ? null : inventory.getItem(convertSlot(slot));
    }

    default void setItem(int slot, ItemStack item) {
        Inventory inventory = getInventory(slot);
        if (inventory != null) {
            inventory.setItem(convertSlot(slot), item);
        }
    }
}
