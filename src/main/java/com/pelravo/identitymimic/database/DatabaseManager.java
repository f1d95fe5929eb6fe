/*
 * Routes every player, vault, identity and disguise read or write through the four table helpers,
 * which all share one Database. Loads run through AsyncTask and hand their result to a callback or
 * a CompletableFuture. Every write method ending in Async is queued on one single-thread executor,
 * so those writes run one after another in the order they were submitted. The methods without
 * Async run on the calling thread and block it. shutdown() drains that queue before closing the
 * Database.
 */
package com.pelravo.identitymimic.database;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.core.PlayerData;
import com.pelravo.identitymimic.disguise.DisguiseSession;
import com.pelravo.identitymimic.identity.Identity;
import com.pelravo.identitymimic.util.AsyncTask;
import com.pelravo.identitymimic.vault.IdentityVault;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * High-level database operations manager with async support.
 *
 * <p>Provides a facade for all database operations with async loading
 * and sequential write queuing for data consistency.
 *
 * <p><b>Threading model:</b>
 * <ul>
 * <li><b>Load operations</b>: Async, with callbacks on main thread</li>
 * <li><b>Write operations</b>: Async, queued for sequential consistency</li>
 * <li><b>Vault saves</b>: Synchronized, blocking</li>
 * </ul>
 *
 * @see IdentityDatabase
 * @see VaultDatabase
 * @see PlayerDataDatabase
 */
public class DatabaseManager {

    private final IdentityMimic plugin;
    private final Database database;

    private final IdentityDatabase identityDatabase;
    private final VaultDatabase vaultDatabase;
    private final PlayerDataDatabase playerDataDatabase;
    private final DisguiseDatabase disguiseDatabase;

    /**
     * One worker thread means queued writes never overlap, and a later write for the same row
     * always lands after an earlier one.
     */
    private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

    /**
     * The vault helper is given the identity helper, so both must be built here in this order; all
     * four use the same Database instance.
     */
    public DatabaseManager(IdentityMimic plugin, Database database) {
        this.plugin = plugin;
        this.database = database;

        this.identityDatabase = new IdentityDatabase(database);
        this.vaultDatabase = new VaultDatabase(database, identityDatabase);
        this.playerDataDatabase = new PlayerDataDatabase(database);
        this.disguiseDatabase = new DisguiseDatabase(database);
    }

    public void initialize() {
        database.initialize();
    }

    public Database getDatabase() {
        return database;
    }

    /**
     * Shuts down the database manager by closing the executor and the database session.
     */
    public void shutdown() {
        // shutdown() stops new submissions; tasks already queued still run. Any write submitted
        // after this is rejected by the executor with RejectedExecutionException.
        writeExecutor.shutdown();
        try {
            // Waits up to 10 seconds for the queue to empty; if it doesn't, shutdownNow interrupts
            // the running write and drops the ones still queued.
            if (!writeExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Database write executor did not terminate in 10 seconds. Forcing shutdown.");
                writeExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is set again so code higher up the calling thread can still see
            // it.
            writeExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        // Closed only after the executor has stopped or been forced to stop, so queued writes
        // never run against a closed database.
        database.close();
    }

    // ===== ASYNC PLAYER DATA OPERATIONS =====

    public void loadPlayerDataAsync(UUID playerUUID, Consumer<PlayerDataLoadResult> callback) {
        // Both reads run off the calling thread, one after the other, on the same task.
        AsyncTask.runAsync(plugin, () -> {
            try {
                // A player with no stored row gets default PlayerData, and a player with no stored
                // vault gets a new empty IdentityVault, so the callback always receives two
                // non-null objects.
                PlayerData data = playerDataDatabase.loadPlayerData(playerUUID)
                    .orElseGet(() -> new PlayerData(playerUUID));
                IdentityVault vault = vaultDatabase.loadVault(playerUUID)
                    .orElseGet(() -> new IdentityVault(playerUUID));

                PlayerDataLoadResult result = new PlayerDataLoadResult(data, vault);

                // Callback on the main thread to keep any sync code in the callback safe
                AsyncTask.runSync(plugin, () -> callback.accept(result));

            } catch (SQLException e) {
                // On a failed read the callback is never called; the failure shows only in the
                // log.
                plugin.getLogger().severe("Failed to load data for " + playerUUID + ": " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    public void savePlayerDataAsync(PlayerData data, IdentityVault vault) {
        // PlayerData is written before the vault in the same task; if the PlayerData save throws,
        // the vault save is skipped for that call.
        writeExecutor.submit(() -> {
            try {
                playerDataDatabase.savePlayerData(data);
                vaultDatabase.saveVault(vault);
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to save data for " + data.getPlayerUUID() + ": " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    // ===== ASYNC IDENTITY OPERATIONS =====

    public void saveIdentityAsync(Identity identity) {
        writeExecutor.submit(() -> {
            try {
                identityDatabase.saveIdentity(identity);
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to save identity " + identity.getId() + ": " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    public void deleteIdentityAsync(UUID identityId) {
        // Goes through the same queue, so a delete submitted after a save of the same identity
        // runs after it.
        writeExecutor.submit(() -> {
            try {
                identityDatabase.deleteIdentity(identityId);
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to delete identity " + identityId + ": " + e.getMessage());
            }
        });
    }

    public void loadAllIdentitiesAsync(Consumer<List<Identity>> callback) {
        AsyncTask.runAsync(plugin, () -> {
            try {
                // On failure the callback is not called, and callers get no empty list in its
                // place.
                List<Identity> identities = identityDatabase.loadAllIdentities();

                AsyncTask.runSync(plugin, () -> callback.accept(identities));

            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to load all identities: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    // ===== ASYNC VAULT OPERATIONS =====

    public void saveVaultAsync(IdentityVault vault) {
        // Queued on writeExecutor, so it runs in order with the vault writes of savePlayerDataAsync.
        writeExecutor.submit(() -> saveVault(vault));
    }

    /**
     * synchronized stops two saveVault calls on this manager from overlapping. saveVaultAsync queues
     * its call on writeExecutor, in order with the other vault writes there.
     */
    public synchronized void saveVault(IdentityVault vault) {
        try {
            vaultDatabase.saveVault(vault);
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save vault for " + vault.getPlayerUUID() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs on the calling thread, outside the write queue and without the lock saveVault uses, so
     * it is not ordered against queued identity writes.
     */
    public void saveIdentity(Identity identity) {
        try {
            identityDatabase.saveIdentity(identity);
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to save identity " + identity.getId() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    // ===== SYNC OPERATIONS (Use sparingly) =====

    public PlayerDataLoadResult loadPlayerData(UUID playerUUID) {
        // Blocks the calling thread for two database reads.
        try {
            PlayerData data = playerDataDatabase.loadPlayerData(playerUUID)
                .orElseGet(() -> new PlayerData(playerUUID));
            IdentityVault vault = vaultDatabase.loadVault(playerUUID)
                .orElseGet(() -> new IdentityVault(playerUUID));

            return new PlayerDataLoadResult(data, vault);

        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to load data for " + playerUUID + ": " + e.getMessage());
            e.printStackTrace();
            // Unlike the async load, a failure here still returns default data, but no vault, so an
            // empty one is never cached and saved over the stored vault.
            return new PlayerDataLoadResult(new PlayerData(playerUUID), null);
        }
    }

    // ===== DATABASE ACCESS =====

    public IdentityDatabase getIdentityDatabase() { return identityDatabase; }
    public VaultDatabase getVaultDatabase() { return vaultDatabase; }
    public PlayerDataDatabase getPlayerDataDatabase() { return playerDataDatabase; }
    public DisguiseDatabase getDisguiseDatabase() { return disguiseDatabase; }

    // ===== DISGUISE LIFECYCLE =====

    public void saveActiveDisguiseAsync(UUID playerUUID, DisguiseSession session) {
        writeExecutor.submit(() -> {
            try {
                disguiseDatabase.saveActiveDisguise(playerUUID, session);
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to save active disguise for " + playerUUID + ": " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    public void deleteActiveDisguiseAsync(UUID playerUUID) {
        writeExecutor.submit(() -> {
            try {
                disguiseDatabase.deleteActiveDisguise(playerUUID);
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to delete active disguise for " + playerUUID + ": " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * The future completes on the async task's thread, holding the map or the SQLException.
     */
    public CompletableFuture<Map<UUID, DisguiseSession>> loadAllActiveDisguisesAsync() {
        CompletableFuture<Map<UUID, DisguiseSession>> future = new CompletableFuture<>();
        AsyncTask.runAsync(plugin, () -> {
            try {
                future.complete(disguiseDatabase.loadAllActiveDisguises());
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to load active disguises: " + e.getMessage());
                e.printStackTrace();
                // Completing exceptionally lets callers handle the failure through the future
                // instead of waiting forever.
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    /**
     * vault is null only when the blocking loadPlayerData failed to read.
     */
    public record PlayerDataLoadResult(PlayerData data, IdentityVault vault) {}
}
