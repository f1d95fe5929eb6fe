package org.bukkit.event.inventory;

/** Stand-in for Bukkit's org.bukkit.event.inventory.InventoryType: the inventory kinds the stand-in uses. */
public enum InventoryType {
    /**
     * Bukkit's InventoryType has many more kinds, such as dispenser, furnace and hopper, but only
     * these six exist here.
     */
    CHEST(27, "Chest"), ENDER_CHEST(27, "Ender Chest"), BARREL(27, "Barrel"), SHULKER_BOX(27, "Shulker Box"),
    PLAYER(41, "Player"), CRAFTING(5, "Crafting");

    private final int size;
    private final String title;

    InventoryType(int defaultSize, String defaultTitle) {
        this.size = defaultSize;
        this.title = defaultTitle;
    }

    public int getDefaultSize() {
        return size;
    }

    public String getDefaultTitle() {
        return title;
    }

    /** Stand-in for InventoryType.SlotType. */
    public enum SlotType {
        RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE, FUEL
    }
}
