package com.pelravo.identitymimic.skin;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.identity.IdentitySkin;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe cache of SkinData entries keyed by player name.
 *
 * Backed by a ConcurrentHashMap so callers from async tasks can safely
 * put/get without any external locking.
 */
public final class SkinCache {

    /**
     * May be null. put checks it before bridging to the legacy cache.
     */
    private final IdentityMimic plugin;

    /**
     * Primary store.  Key = lower-case player name.
     * Value = SkinData with TTL baked in via getFetchedAt().
     */
    private final Map<String, SkinData> cache = new ConcurrentHashMap<>();

    public SkinCache(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    // =========================================================================
    // Write
    // =========================================================================

    /**
     * Caches skin data for the given player name.
     * If a fresh existing entry has the same texture, it is considered a duplicate and skipped.
     * Also syncs to PacketManager's legacy skin cache (packet.cache.SkinCache) for instant packet
     * application.
     *
     * @param name     the player's name
     * @param skinData the resolved skin data
     */
    public void put(String name, SkinData skinData) {
        // A null name or null data is ignored without logging.
        if (name == null || skinData == null) return;

        // Skip duplicates
        SkinData existing = cache.get(name.toLowerCase());
        // Only a fresh entry with an identical texture is kept. A stale entry or a new texture
        // replaces it, which restarts its 24-hour clock. A skipped duplicate also skips the legacy
        // bridge below.
        if (existing != null && existing.isFresh() && existing.getTexture().equals(skinData.getTexture())) {
            return; // Already cached with the same texture, ignore update
        }

        // The key is lower-cased so lookups ignore case. The legacy cache receives the name as
        // passed.
        cache.put(name.toLowerCase(), skinData);

        // Bridge to legacy PacketManager cache
        if (plugin != null && plugin.getDisguiseManager() != null 
                && plugin.getDisguiseManager().getPacketManager() != null
                && plugin.getDisguiseManager().getPacketManager().getSkinCache() != null) {
            // Only texture and signature are carried over. The source uuid is not.
            IdentitySkin legacySkin = new IdentitySkin(skinData.getTexture(), skinData.getSignature());
            plugin.getDisguiseManager().getPacketManager().getSkinCache().cacheSkin(name, legacySkin);
        }
    }

    // =========================================================================
    // Read
    // =========================================================================

    /**
     * Retrieves cached skin data for the given name, if present and fresh.
     *
     * @param name the target player name (case-insensitive)
     * @return Optional containing SkinData if available
     */
    public Optional<SkinData> get(String name) {
        if (name == null) return Optional.empty();
        SkinData data = cache.get(name.toLowerCase());
        if (data == null) return Optional.empty();
        // Stale entries are removed lazily, here or in evictStale. Until then, size() still counts
        // them.
        if (!data.isFresh()) {
            // Removed only if still this entry, so fresh data stored meanwhile stays.
            cache.remove(name.toLowerCase(), data);
            return Optional.empty();
        }
        return Optional.of(data);
    }

    /**
     * Returns true if fresh skin data exists for this name.
     */
    public boolean has(String name) {
        return get(name).isPresent();
    }

    // =========================================================================
    // Maintenance
    // =========================================================================

    /** Removes all entries that have passed their 24-hour TTL. */
    public void evictStale() {
        // Iterates the live map, so entries put concurrently may or may not be visited.
        cache.entrySet().removeIf(e -> !e.getValue().isFresh());
    }

    /** Wipes the entire cache. */
    public void clear() {
        cache.clear();
    }

    /** Returns the number of entries currently in the cache (including stale ones). */
    public int size() {
        return cache.size();
    }
}
