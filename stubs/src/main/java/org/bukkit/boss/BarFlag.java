package org.bukkit.boss;

/** Stand-in for Bukkit's org.bukkit.boss.BarFlag. */
public enum BarFlag {
    DARKEN_SKY, PLAY_BOSS_MUSIC, CREATE_FOG
}
