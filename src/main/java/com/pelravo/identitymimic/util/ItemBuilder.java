package com.pelravo.identitymimic.util;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.pelravo.identitymimic.IdentityMimic;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Fluent builder for GUI and chaos items: name and lore with '&' codes, enchant glint, head
 * textures, and string tags in the item's persistent data (keys of the IdentityMimic plug-in).
 */
public class ItemBuilder {

    private final ItemStack item;
    private final ItemMeta meta;

    public ItemBuilder(Material material) {
        this.item = new ItemStack(material);
        this.meta = item.getItemMeta();
    }

    /**
     * Starts from a copy of the given item; the item itself is not changed.
     */
    public ItemBuilder(ItemStack item) {
        this.item = item.clone();
        this.meta = this.item.getItemMeta();
    }

    @SuppressWarnings("deprecation")
    public ItemBuilder name(String name) {
        meta.setDisplayName(TextUtils.color(name));
        return this;
    }

    /**
     * Replaces the lore with the given lines.
     */
    @SuppressWarnings("deprecation")
    public ItemBuilder lore(String... lines) {
        List<String> lore = new ArrayList<>();
        for (String line : lines) {
            lore.add(TextUtils.color(line));
        }
        meta.setLore(lore);
        return this;
    }

    /**
     * Appends one line to the lore.
     */
    @SuppressWarnings("deprecation")
    public ItemBuilder addLore(String line) {
        List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        lore.add(TextUtils.color(line));
        meta.setLore(lore);
        return this;
    }

    /**
     * Gives the item the enchantment glint without an enchantment.
     */
    public ItemBuilder glow() {
        meta.setEnchantmentGlintOverride(true);
        return this;
    }

    /**
     * Sets a head's skin from a textures property (value and signature); other items are left as
     * they are.
     */
    public ItemBuilder skull(String value, String signature) {
        if (meta instanceof SkullMeta skullMeta && value != null) {
            PlayerProfile profile = Bukkit.createProfile(UUID.randomUUID());
            profile.setProperty(new ProfileProperty("textures", value, signature));
            skullMeta.setPlayerProfile(profile);
        }
        return this;
    }

    /**
     * Stores a string under the plug-in's key of that name in the item's persistent data.
     */
    public ItemBuilder pdc(String key, String value) {
        meta.getPersistentDataContainer().set(
                new NamespacedKey(IdentityMimic.getInstance(), key), PersistentDataType.STRING, value);
        return this;
    }

    public ItemStack build() {
        item.setItemMeta(meta);
        return item;
    }
}
