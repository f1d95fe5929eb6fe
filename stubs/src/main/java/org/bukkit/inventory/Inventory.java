package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;

/** Stand-in for Bukkit's org.bukkit.inventory.Inventory: only the members IdentityMimic and the stand-in use. */
public interface Inventory extends Iterable<ItemStack> {

    int getSize();

    /** The item in the slot, or null when it is empty. */
    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Adds the items where they fit; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;

    void clear();

    InventoryType getType();

    InventoryHolder getHolder();
}
