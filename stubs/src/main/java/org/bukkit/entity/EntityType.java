package org.bukkit.entity;

/** Stand-in for Bukkit's org.bukkit.entity.EntityType: the entity types IdentityMimic uses. */
public enum EntityType {
    PLAYER
}
