package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/**
 * Stand-in for Bukkit's org.bukkit.persistence.PersistentDataContainer: typed values under namespaced
 * keys. Implemented by standin.item.StandinPersistentDataContainer.
 */
public interface PersistentDataContainer {

    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    boolean has(NamespacedKey key);

    /** The value, or null when there is none or it was stored with another primitive type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    void remove(NamespacedKey key);

    boolean isEmpty();
}
