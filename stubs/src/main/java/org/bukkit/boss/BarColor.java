package org.bukkit.boss;

/** Stand-in for Bukkit's org.bukkit.boss.BarColor. */
public enum BarColor {
    RED, GREEN, YELLOW, PURPLE
}
