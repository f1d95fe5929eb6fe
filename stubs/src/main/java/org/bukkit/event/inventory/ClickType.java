package org.bukkit.event.inventory;

/** Stand-in for Bukkit's org.bukkit.event.inventory.ClickType. */
public enum ClickType {
    /**
     * Bukkit's ClickType also has CREATIVE (counted there as a left click), SWAP_OFFHAND and the
     * window-border clicks, which this stub lacks.
     */
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT, MIDDLE, NUMBER_KEY, DOUBLE_CLICK, DROP, CONTROL_DROP, UNKNOWN;

    public boolean isShiftClick() {
        return this == SHIFT_LEFT || this == SHIFT_RIGHT;
    }

    public boolean isRightClick() {
        return this == RIGHT || this == SHIFT_RIGHT;
    }

    public boolean isLeftClick() {
        return this == LEFT || this == SHIFT_LEFT || this == DOUBLE_CLICK;
    }
}
