package org.bukkit.entity;

/** Stand-in for Bukkit's org.bukkit.entity.Damageable: health of an entity. */
public interface Damageable extends Entity {

    double getHealth();

    void setHealth(double health);
}
