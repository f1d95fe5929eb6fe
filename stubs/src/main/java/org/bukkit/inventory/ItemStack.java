package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.item.StandinItemMeta;

/**
 * Stand-in for Bukkit's org.bukkit.inventory.ItemStack: material, amount and meta. getItemMeta returns a
 * copy (a fresh meta for the material when the item has none, made by standin.item.StandinItemMeta.forMaterial);
 * setItemMeta stores a copy.
 */
public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean isEmpty() {
        return type == null || type.isAir() || amount <= 0;
    }

    /** A copy of the meta; null for air, as in Bukkit. */
    public ItemMeta getItemMeta() {
        if (type == null || type.isAir()) {
            return null;
        }
        return meta == null ? StandinItemMeta.forMaterial(type) : meta.clone();
    }

    /** True when the item has meta that says something (a name, lore, data, ...). */
    public boolean hasItemMeta() {
        return meta != null && !((StandinItemMeta) meta).isEmpty();
    }

    /** Stores a copy of the meta (null clears it); false for air. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type == null || type.isAir()) {
            return false;
        }
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** Same material and meta, any amount. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (stack == this) {
            return true;
        }
        ItemMeta a = hasItemMeta() ? meta : null;
        ItemMeta b = stack.hasItemMeta() ? stack.meta : null;
        return type == stack.type && Objects.equals(a, b);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, hasItemMeta() ? meta : null);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
