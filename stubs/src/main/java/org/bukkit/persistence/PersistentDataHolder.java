package org.bukkit.persistence;

/** Stand-in for Bukkit's org.bukkit.persistence.PersistentDataHolder. */
public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
