package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.persistence.PersistentDataHolder;

import net.kyori.adventure.text.Component;

/**
 * Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: display name, lore, glint and persistent data.
 * Implemented by standin.item.StandinItemMeta.
 */
public interface ItemMeta extends Cloneable, PersistentDataHolder {

    boolean hasDisplayName();

    /** The display name as legacy (section-sign) text. */
    String getDisplayName();

    void setDisplayName(String name);

    Component displayName();

    void displayName(Component displayName);

    boolean hasLore();

    /** A copy of the lore lines as legacy text; null when there is none. */
    List<String> getLore();

    void setLore(List<String> lore);

    void setEnchantmentGlintOverride(Boolean override);

    ItemMeta clone();
}
