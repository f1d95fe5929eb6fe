package com.pelravo.identitymimic.vault;

import com.pelravo.identitymimic.identity.Identity;
import com.pelravo.identitymimic.identity.IdentityTier;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Identity Vault - stores multiple identities with upgrade levels
 * Supports weight system at Level 4+
 */
public class IdentityVault {
    private final UUID playerUUID;
    private final List<Identity> identities;
    private VaultUpgradeLevel upgradeLevel;
    private long lastUpgradedAt;
    private final long createdAt;

    public IdentityVault(UUID playerUUID) {
        this.playerUUID = playerUUID;
        this.identities = new ArrayList<>();
        this.upgradeLevel = VaultUpgradeLevel.NOVICE;
        this.lastUpgradedAt = 0;
        this.createdAt = System.currentTimeMillis();
    }

    /**
     * Get player UUID
     */
    public UUID getPlayerUUID() {
        return playerUUID;
    }

    /**
     * Get all identities
     */
    public List<Identity> getIdentities() {
        // Returns a copy, so changes to the returned list never reach the vault.
        return new ArrayList<>(identities);
    }

    /**
     * Get upgrade level
     */
    public VaultUpgradeLevel getUpgradeLevel() {
        return upgradeLevel;
    }

    /**
     * Get last upgraded timestamp
     */
    public long getLastUpgradedAt() {
        return lastUpgradedAt;
    }

    /**
     * Get creation timestamp
     */
    public long getCreatedAt() {
        return createdAt;
    }

    // ========== STORAGE LIMITS ==========

    /**
     * Get max identities allowed
     */
    public int getMaxSlots() {
        return upgradeLevel.getSlots();
    }

    /**
     * Get used slots
     */
    public int getUsedSlots() {
        return identities.size();
    }

    /**
     * Get available slots
     */
    public int getAvailableSlots() {
        // Can be negative at MASTER and above, because canStore skips the slot limit there and
        // only weight caps storage.
        return getMaxSlots() - getUsedSlots();
    }

    /**
     * Get total weight of all identities
     */
    public int getTotalWeight() {
        return identities.stream()
                .mapToInt(identity -> identity.getTier().getWeight())
                .sum();
    }

    /**
     * Get max weight allowed (based on upgrade level)
     */
    public int getMaxWeight() {
        // Examples: NOVICE 1 * 5 = 5, MASTER 4 * 5 = 20, LEGENDARY 5 * 5 = 25.
        return upgradeLevel.getWeight() * 5; // 5x multiplier
    }

    /**
     * Check if weight system is enabled
     */
    public boolean hasWeightSystem() {
        // Relies on the enum's declaration order; reordering VaultUpgradeLevel changes which
        // levels use weights.
        return upgradeLevel.ordinal() >= VaultUpgradeLevel.MASTER.ordinal();
    }

    // ========== IDENTITY OPERATIONS ==========

    /**
     * Check if identity can be stored
     */
    public boolean canStore(Identity identity) {
        // Check slot limit
        if (!hasWeightSystem() && getUsedSlots() >= getMaxSlots()) {
            return false;
        }

        // Check tier limit
        if (!upgradeLevel.canStoreTier(identity.getTier().name())) {
            return false;
        }

        // Check weight limit (if weight system enabled)
        if (hasWeightSystem()) {
            // Example: at MASTER the cap is 20, so with a total of 18 a tier of weight 3 is
            // refused (21 > 20).
            int newWeight = getTotalWeight() + identity.getTier().getWeight();
            return newWeight <= getMaxWeight();
        }

        return true;
    }

    /**
     * Add identity to vault
     */
    public boolean addIdentity(Identity identity) {
        // Only capacity is checked, so an identity with an ID already stored is added again.
        if (!canStore(identity)) {
            return false;
        }
        identities.add(identity);
        return true;
    }

    /**
     * Remove identity from vault
     */
    public boolean removeIdentity(UUID identityId) {
        // Removes every entry with this ID and returns true if at least one was removed.
        return identities.removeIf(identity -> identity.getId().equals(identityId));
    }

    /**
     * Get identity by ID
     */
    public Optional<Identity> getIdentity(UUID identityId) {
        return identities.stream()
                .filter(identity -> identity.getId().equals(identityId))
                .findFirst();
    }

    /**
     * Get identity by name
     */
    public Optional<Identity> getIdentityByName(String name) {
        // Case-insensitive; if several match, the earliest added wins.
        return identities.stream()
                .filter(identity -> identity.getOriginalPlayerName().equalsIgnoreCase(name))
                .findFirst();
    }

    /**
     * Get identities by tier
     */
    public List<Identity> getIdentitiesByTier(IdentityTier tier) {
        // Stream.toList returns an unmodifiable list.
        return identities.stream()
                .filter(identity -> identity.getTier() == tier)
                .toList();
    }

    // ========== UPGRADE OPERATIONS ==========

    /**
     * Upgrade vault to next level
     */
    public void upgrade() {
        VaultUpgradeLevel nextLevel = upgradeLevel.getNext();
        // LEGENDARY maps to itself, so at max level nothing changes and lastUpgradedAt keeps its
        // old value.
        if (nextLevel != upgradeLevel) {
            this.upgradeLevel = nextLevel;
            this.lastUpgradedAt = System.currentTimeMillis();
        }
    }

    /**
     * Check if max level reached
     */
    public boolean isMaxUpgrade() {
        return upgradeLevel == VaultUpgradeLevel.LEGENDARY;
    }

    // ========== VAULT MANAGEMENT ==========

    /**
     * Clear all identities
     */
    public void clear() {
        identities.clear();
    }

    /**
     * Get identities sorted by stability
     */
    public List<Identity> getSortedByStability() {
        // Highest stability first. The sort is stable, so ties keep insertion order.
        return identities.stream()
                .sorted((a, b) -> Double.compare(b.getStability(), a.getStability()))
                .toList();
    }

    /**
     * Get identities sorted by mastery
     */
    public List<Identity> getSortedByMastery() {
        return identities.stream()
                .sorted((a, b) -> Integer.compare(b.getMasteryLevel(), a.getMasteryLevel()))
                .toList();
    }

    /**
     * Remove expired identities
     */
    public int pruneExpired() {
        int removed = 0;
        // Matches are collected first so the list is not changed while it is being streamed.
        List<Identity> toRemove = identities.stream()
                .filter(Identity::isExpired)
                .toList();

        for (Identity identity : toRemove) {
            removeIdentity(identity.getId());
            removed++;
        }

        return removed;
    }

    @Override
    public String toString() {
        return "IdentityVault{" +
                "player=" + playerUUID.toString().substring(0, 8) +
                ", identities=" + identities.size() +
                "/" + getMaxSlots() +
                ", level=" + upgradeLevel.name() +
                "}";
    }
}
