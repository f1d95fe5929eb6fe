package standin.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Stand-in server: the ItemMeta of an item: display name and lore (kept as legacy section-sign text),
 * glint override and persistent data. {@link #forMaterial} makes the right kind (heads get a skull meta).
 */
public class StandinItemMeta implements ItemMeta {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private String displayName;
    private List<String> lore;
    private Boolean glintOverride;
    private StandinPersistentDataContainer data = new StandinPersistentDataContainer();

    /** A fresh, empty meta for items of the material. */
    public static ItemMeta forMaterial(Material material) {
        return material == Material.PLAYER_HEAD ? new StandinSkullMeta() : new StandinItemMeta();
    }

    /** True when nothing is set. */
    public boolean isEmpty() {
        return displayName == null && lore == null && glintOverride == null && data.isEmpty();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name == null || name.isEmpty() ? null : name;
    }

    @Override
    public Component displayName() {
        return displayName == null ? null : LEGACY.deserialize(displayName);
    }

    @Override
    public void displayName(Component name) {
        // The component is kept as legacy section-sign text, so hover and click events, fonts and
        // anything else the legacy format cannot hold are lost on the way back out of
        // displayName(), whereas Paper keeps the whole component.
        displayName = name == null ? null : LEGACY.serialize(name);
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> newLore) {
        lore = newLore == null ? null : new ArrayList<>(newLore);
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        glintOverride = override;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public StandinItemMeta clone() {
        try {
            StandinItemMeta copy = (StandinItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(((StandinItemMeta) o).displayName, displayName)
                && Objects.equals(((StandinItemMeta) o).lore, lore)
                && Objects.equals(((StandinItemMeta) o).glintOverride, glintOverride)
                && ((StandinItemMeta) o).data.equals(data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, glintOverride, data);
    }

    @Override
    public String toString() {
        return "meta{name=" + displayName + ", lore=" + lore + (glintOverride != null ? ", glint=" + glintOverride : "")
                + (data.isEmpty() ? "" : ", data=" + data) + "}";
    }
}
