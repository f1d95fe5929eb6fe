package com.pelravo.identitymimic.core;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.database.PlayerDataDatabase;

import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Manages player data storage, caching, and retrieval with database persistence.
 * 
 * <p>Uses a cache-first approach where player data is loaded into memory on first access
 * and kept cached until it is unloaded.
 * 
 * <p><b>Performance considerations:</b>
 * <ul>
 * <li>In-memory cache prevents database reads on every access</li>
 * <li>Database writes are synchronous to guarantee consistency</li>
 * </ul>
 * 
 * @see PlayerData
 * @see com.pelravo.identitymimic.database.PlayerDataDatabase
 */
public class PlayerDataManager {
    
    private final IdentityMimic plugin;
    private final PlayerDataDatabase database;
    private final Map<UUID, PlayerData> playerDataCache = new ConcurrentHashMap<>();
    
    /**
     * Creates a new PlayerDataManager.
     * 
     * @param plugin Plugin instance for access to logger and other managers
     * @param database Database connection for persistence
     */
    public PlayerDataManager(IdentityMimic plugin, PlayerDataDatabase database) {
        this.plugin = plugin;
        this.database = database;
    }
    
    /**
     * Gets or loads player data for the given UUID.
     * 
     * <p>Implements cache-first loading: checks in-memory cache first, then loads from
     * database if not cached. The loaded or newly created profile is cached.
     * 
     * @param uuid The player's UUID
     * @return The player's data (never null)
     */
    public PlayerData getPlayerData(UUID uuid) {
        // computeIfAbsent runs the load at most once per absent UUID. The database read happens on
        // the calling thread inside the map update. A failed load caches nothing: the caller gets
        // a default profile that no save writes over the stored one, and the next call reads again.
        PlayerData data = playerDataCache.computeIfAbsent(uuid, this::loadFromDatabase);
        return data != null ? data : new PlayerData(uuid);
    }
    
    /**
     * Gets player data for an online player.
     * 
     * <p>Delegates to the UUID-based method for consistency.
     * 
     * @param player The player
     * @return The player's data (never null)
     */
    public PlayerData getPlayerData(Player player) {
        return getPlayerData(player.getUniqueId());
    }
    
    /**
     * Loads player data from database.
     * 
     * <p>If player has no existing data, returns a new PlayerData with default values.
     * 
     * @param uuid The player's UUID
     * @return The player's data, or null if the database read failed
     */
    private PlayerData loadFromDatabase(UUID uuid) {
        try {
            // A player with no stored row gets a fresh default profile. It is only written once it
            // is saved.
            return database.loadPlayerData(uuid).orElseGet(() -> new PlayerData(uuid));
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to load PlayerData for " + uuid + ": " + e.getMessage());
            return null; // Nothing is cached on error
        }
    }
    
    /**
     * Saves cached player data to database.
     * 
     * @param uuid The player's UUID to save
     */
    public void savePlayerData(UUID uuid) {
        // A UUID that is not cached is silently skipped.
        PlayerData data = playerDataCache.get(uuid);
        if (data != null) {
            try {
                database.savePlayerData(data);
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to save PlayerData for " + uuid + ": " + e.getMessage());
            }
        }
    }
    
    /**
     * Saves all cached player data to database.
     */
    public void saveAll() {
        // Iterating the concurrent key set does not block other threads. Entries added or removed
        // during the loop may or may not be saved, so the logged size can differ from the number
        // written.
        for (UUID uuid : playerDataCache.keySet()) {
            savePlayerData(uuid);
        }
        plugin.getLogger().info("§a✓ Saved all player progression data (" + playerDataCache.size() + " profiles)");
    }
    
    /**
     * Unloads a player's data from cache and saves it to database.
     * 
     * @param uuid The player's UUID to unload
     */
    public void unloadPlayer(UUID uuid) {
        // The save must come before the remove. Reversed, savePlayerData would find nothing in the
        // cache and skip the write.
        savePlayerData(uuid);
        playerDataCache.remove(uuid);
    }
    
    /**
     * Clears all cached player data.
     */
    public void clearCache() {
        // This discards entries without saving them. Call saveAll first to keep unsaved progress.
        playerDataCache.clear();
    }
}
