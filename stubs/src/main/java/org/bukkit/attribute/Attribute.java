package org.bukkit.attribute;

/** Stand-in for Bukkit's org.bukkit.attribute.Attribute (an enum in 1.21.1). */
public enum Attribute {
    GENERIC_MAX_HEALTH
}
