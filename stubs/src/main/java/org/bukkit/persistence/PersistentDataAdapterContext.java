package org.bukkit.persistence;

/** Stand-in for Bukkit's org.bukkit.persistence.PersistentDataAdapterContext. */
public interface PersistentDataAdapterContext {
}
