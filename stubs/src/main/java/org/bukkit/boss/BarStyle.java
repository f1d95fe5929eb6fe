package org.bukkit.boss;

/** Stand-in for Bukkit's org.bukkit.boss.BarStyle. */
public enum BarStyle {
    SEGMENTED_10, SEGMENTED_20
}
