package org.bukkit.boss;

import org.bukkit.entity.Player;

/** Stand-in for Bukkit's org.bukkit.boss.BossBar: only the members IdentityMimic calls. */
public interface BossBar {

    void setTitle(String title);

    void setColor(BarColor color);

    void setStyle(BarStyle style);

    void setProgress(double progress);

    void addPlayer(Player player);

    void removeAll();
}
