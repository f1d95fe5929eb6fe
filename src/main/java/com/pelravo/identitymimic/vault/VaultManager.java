package com.pelravo.identitymimic.vault;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.core.DebugLogger;
import com.pelravo.identitymimic.database.DatabaseManager;
import com.pelravo.identitymimic.identity.Identity;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Vault Manager - handles all player vaults
 */
public class VaultManager {
    private final IdentityMimic plugin;
    /**
     * Concurrent map, since saves and loads run on other threads.
     */
    private final Map<UUID, IdentityVault> vaults;

    public VaultManager(IdentityMimic plugin) {
        this.plugin = plugin;
        this.vaults = new ConcurrentHashMap<>();
    }

    /**
     * Get or load player vault
     */
    public IdentityVault getVault(UUID playerUUID) {
        // On a cache miss this loads through loadPlayerData before returning. A failed load gives
        // no vault: the caller then gets an empty one that is not cached, and the next call loads
        // again.
        IdentityVault vault = vaults.get(playerUUID);
        if (vault == null) {
            DatabaseManager.PlayerDataLoadResult result = plugin.getCoreManager()
                    .getDatabaseManager().loadPlayerData(playerUUID);
            vault = result.vault();
            if (vault == null) return new IdentityVault(playerUUID);
            vaults.put(playerUUID, vault);
        }
        return vault;
    }

    /**
     * Cache an already loaded player vault
     */
    public void cacheVault(IdentityVault vault) {
        // Replaces any vault already cached for the same player.
        vaults.put(vault.getPlayerUUID(), vault);
    }

    /**
     * Add identity to vault
     */
    public boolean addToVault(UUID playerUUID, Identity identity) {
        IdentityVault vault = getVault(playerUUID);

        // A save is queued only when the vault actually changed.
        if (vault.addIdentity(identity)) {
            DebugLogger.log("Vault", String.format("&6[Vault] &fAdded identity &b%s &f(Tier: &e%s&f) to vault of &d%s", 
                identity.getOriginalPlayerName(), identity.getTier(), playerUUID));
            saveVaultAsync(vault);
            return true;
        }

        return false;
    }

    /**
     * Remove identity from vault
     */
    public boolean removeFromVault(UUID playerUUID, UUID identityId) {
        IdentityVault vault = getVault(playerUUID);

        if (vault.removeIdentity(identityId)) {
            saveVaultAsync(vault);
            return true;
        }

        return false;
    }

    /**
     * Upgrade vault
     */
    public void upgradeVault(UUID playerUUID) {
        IdentityVault vault = getVault(playerUUID);

        // Returning early avoids queuing a save when upgrade would change nothing.
        if (vault.isMaxUpgrade()) {
            return;
        }

        vault.upgrade();
        saveVaultAsync(vault);
    }

    /**
     * Get all cached vaults
     */
    public Collection<IdentityVault> getAllVaults() {
        // A live view of the map rather than a snapshot; later puts and clears show through it.
        return vaults.values();
    }

    /**
     * Save all vaults
     */
    public void saveAll() {
        plugin.getLogger().info("Saving " + vaults.size() + " vaults...");
        // Each vault is saved synchronously, unlike the async save used after single changes.
        for (IdentityVault vault : vaults.values()) {
            plugin.getCoreManager().getDatabaseManager().saveVault(vault);
        }
    }

    /**
     * Load vault from database async
     */
    @Deprecated
    private void loadVaultAsync(IdentityVault vault) {
        // The cached entry is replaced only when the load yields a non-null vault.
        plugin.getCoreManager().getDatabaseManager().loadPlayerDataAsync(vault.getPlayerUUID(), result -> {
            IdentityVault loaded = result.vault();
            if (loaded != null) {
                vaults.put(vault.getPlayerUUID(), loaded);
            }
        });
    }

    /**
     * Save vault to database async
     */
    public void saveVaultAsync(IdentityVault vault) {
        plugin.getCoreManager().getDatabaseManager().saveVaultAsync(vault);
    }

    /**
     * Reset vault
     */
    public void resetVault(UUID playerUUID) {
        // The old vault is dropped rather than cleared, so the new one starts at NOVICE with a
        // fresh createdAt.
        IdentityVault vault = new IdentityVault(playerUUID);
        vaults.put(playerUUID, vault);
        saveVaultAsync(vault);
    }

    /**
     * Clear cached vaults
     */
    public void clearCache() {
        // Cached vaults are not saved here; call saveAll first if changes must persist.
        vaults.clear();
    }

}
