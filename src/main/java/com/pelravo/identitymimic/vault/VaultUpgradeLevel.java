/*
 * Defines five vault levels in ascending order, each carrying an XP requirement, slot count,
 * weight factor, title and description; getNext steps one level up and stops at the last.
 */
package com.pelravo.identitymimic.vault;

/**
 * Vault Upgrade levels - progression system
 */
public enum VaultUpgradeLevel {
    NOVICE(0, 3, 1, "Base Vault", "Stores up to 3 identities"),
    APPRENTICE(100, 4, 2, "Expanded Vault", "Stores up to 4 identities"),
    ADEPT(250, 5, 3, "Expert Vault", "Stores up to 5 identities"),
    MASTER(500, 6, 4, "Master Vault", "Stores up to 6 identities + Weight System"),
    LEGENDARY(1000, 7, 5, "Legendary Vault", "Stores up to 7 identities + Hot-swap + Loadouts");

    private final int requiredXP;
    private final int slots;
    /**
     * IdentityVault multiplies this by 5, so MASTER's 4 allows a total identity weight of 20.
     */
    private final int weight; // Factor for the vault's max weight
    private final String title;
    private final String description;

    VaultUpgradeLevel(int requiredXP, int slots, int weight, String title, String description) {
        this.requiredXP = requiredXP;
        this.slots = slots;
        this.weight = weight;
        this.title = title;
        this.description = description;
    }

    public int getRequiredXP() {
        return requiredXP;
    }

    public int getSlots() {
        return slots;
    }

    public int getWeight() {
        return weight;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Get the next upgrade level
     */
    public VaultUpgradeLevel getNext() {
        // As a switch expression over the enum it needs a case for every constant, so adding a
        // level without one fails to compile.
        return switch (this) {
            case NOVICE -> APPRENTICE;
            case APPRENTICE -> ADEPT;
            case ADEPT -> MASTER;
            case MASTER -> LEGENDARY;
            // Returning itself lets IdentityVault.upgrade detect the top level by comparing the
            // next level with the current one.
            case LEGENDARY -> LEGENDARY; // Max level
        };
    }

    /**
     * Check if this level can store certain tier
     */
    public boolean canStoreTier(String tierName) {
        // All tiers are allowed
        return true;
    }
}
