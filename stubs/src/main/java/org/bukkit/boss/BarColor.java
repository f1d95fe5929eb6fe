package org.bukkit.boss;

/** Stand-in for Bukkit's org.bukkit.boss.BarColor. */
public enum BarColor {
    PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
}
