package org.bukkit.boss;

/** Stand-in for Bukkit's org.bukkit.boss.BarFlag. */
public enum BarFlag {
}
