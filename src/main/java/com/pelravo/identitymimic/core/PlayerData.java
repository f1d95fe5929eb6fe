package com.pelravo.identitymimic.core;

import java.util.UUID;

/**
 * Tracks player progression including experience points, levels, energy, and combat state.
 * 
 * <p>Experience points determine the player's level, which in turn grants stability bonuses,
 * extra vault slots and heat reduction.
 */
public class PlayerData {
    
    private final UUID playerUUID;
    private int level;
    private int totalXP;
    private int currentXP;
    private double energy;
    private double maxEnergy;
    private long createdAt;
    
    /**
     * Creates new player data with default values.
     * 
     * @param playerUUID The player's unique identifier
     */
    public PlayerData(UUID playerUUID) {
        this.playerUUID = playerUUID;
        this.level = 1;
        this.totalXP = 0;
        this.currentXP = 0;
        this.energy = 100;
        this.maxEnergy = 100;
        this.createdAt = System.currentTimeMillis();
    }
    
    /**
     * Adds XP and checks for level up.
     * 
     * @param amount Amount of XP to add (must be positive)
     */
    public void addXP(int amount) {
        // Zero and negative amounts return early, so addXP can never lower XP or level.
        if (amount <= 0) return;
        
        currentXP += amount;
        totalXP += amount;
        
        checkLevelUp();
    }
    
    /**
     * Checks if player can level up and applies all pending level-ups.
     */
    private void checkLevelUp() {
        int xpNeeded = getXPToNextLevel();
        // This is a loop, so one large award can apply several level-ups. From level 1 with 0 XP,
        // adding 3500 spends 1000 (to level 2), then 2000 (to level 3), and stops at level 3 with
        // 500 left, since level 3 needs 3000.
        while (currentXP >= xpNeeded) {
            currentXP -= xpNeeded;
            level++;
            // The cost must be read again after level++ because it grows with the level.
            xpNeeded = getXPToNextLevel();
            // Level-up effects handled elsewhere (notifications, bonuses, etc.)
        }
    }
    
    /**
     * Gets the XP required to reach the next level.
     * 
     * <p>Uses a scaling formula where each level requires 1000 XP more than the previous.
     * 
     * @return XP amount needed for next level
     */
    public int getXPToNextLevel() {
        // The cost is linear in the level: level 1 needs 1000 and level 5 needs 5000. Reaching
        // level 4 from a fresh profile takes 1000 + 2000 + 3000 = 6000 XP in total.
        return level * 1000;
    }
    
    /**
     * Gets the stability bonus percentage based on player level.
     * 
     * <p>Each level provides 2% stability bonus, capped at 50% (level 26).
     * 
     * @return Stability bonus as percentage (0.0 to 0.50)
     */
    public double getStabilityBonus() {
        // Level 1 gives 0 and level 11 gives 0.20. The value never exceeds 0.50.
        return Math.min(0.50, (level - 1) * 0.02); // 2% per level, max 50%
    }
    
    /**
     * Gets the number of extra identity vault slots unlocked by level.
     * 
     * <p>Players gain 1 additional vault slot every 5 levels.
     * 
     * @return Number of extra vault slots
     */
    public int getExtraVaultSlots() {
        // Integer division means levels 1-5 give 0, levels 6-10 give 1 and level 11 gives 2.
        return (level - 1) / 5; // +1 slot every 5 levels
    }
    
    /**
     * Gets the heat reduction multiplier based on player level.
     * 
     * <p>Higher levels reduce heat accumulation rate more efficiently.
     * Minimum Multiplier is 70% (30% reduction).
     * 
     * @return Heat reduction multiplier (0.7 to 1.0)
     */
    public double getHeatReductionMultiplier() {
        // Level 1 gives 1.0 and level 11 gives 0.90. The 0.70 floor is reached at level 31.
        return Math.max(0.70, 1.0 - ((level - 1) * 0.01)); // 1% reduction per level, max 30%
    }
    
    // ===== GETTERS & SETTERS =====
    
    /**
     * Gets the player's UUID.
     * 
     * @return Player UUID
     */
    public UUID getPlayerUUID() {
        return playerUUID;
    }
    
    /**
     * Gets the player's current level.
     * 
     * @return Current level (starts at 1)
     */
    public int getLevel() {
        return level;
    }
    
    /**
     * Sets the player's level directly.
     * 
     * @param level New level value
     */
    public void setLevel(int level) {
        // The direct setters do not run checkLevelUp. A currentXP at or above getXPToNextLevel
        // stays unapplied until the next addXP.
        this.level = level;
    }
    
    /**
     * Gets the player's total accumulated XP.
     * 
     * @return Total XP earned since account creation
     */
    public int getTotalXP() {
        return totalXP;
    }
    
    /**
     * Sets the player's total XP directly.
     * 
     * @param totalXP Total XP value
     */
    public void setTotalXP(int totalXP) {
        this.totalXP = totalXP;
    }
    
    /**
     * Gets the player's current XP toward next level.
     * 
     * @return Current XP (the XP needed for a level is deducted on level up)
     */
    public int getCurrentXP() {
        return currentXP;
    }
    
    /**
     * Sets the player's current XP directly.
     * 
     * @param currentXP Current XP value
     */
    public void setCurrentXP(int currentXP) {
        this.currentXP = currentXP;
    }
    
    /**
     * Gets the player's current energy level.
     * 
     * @return Current energy (0 to maxEnergy)
     */
    public double getEnergy() {
        return energy;
    }
    
    /**
     * Sets the player's energy level directly.
     * 
     * <p>Energy is clamped between 0 and maxEnergy.
     * 
     * @param energy New energy value
     */
    public void setEnergy(double energy) {
        // Energy is clamped against the current maxEnergy. When restoring both values, call
        // setMaxEnergy first, or the energy gets cut to the old maximum.
        this.energy = Math.max(0, Math.min(maxEnergy, energy));
    }
    
    /**
     * Gets the player's maximum energy capacity.
     * 
     * @return Maximum energy value
     */
    public double getMaxEnergy() {
        return maxEnergy;
    }
    
    /**
     * Sets the player's maximum energy capacity directly.
     * 
     * @param maxEnergy Maximum energy value
     */
    public void setMaxEnergy(double maxEnergy) {
        // This does not re-clamp energy, so lowering the maximum can leave energy above it until
        // the next setEnergy.
        this.maxEnergy = maxEnergy;
    }
    
    /**
     * Gets the timestamp when this player data was created.
     * 
     * @return Creation timestamp in milliseconds
     */
    public long getCreatedAt() {
        return createdAt;
    }
    
    /**
     * Sets the creation timestamp directly.
     * 
     * @param createdAt Creation timestamp in milliseconds
     */
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
    
    // ===== COMBAT TAGGING =====
    
    private long combatTagExpiry = 0;

    /**
     * Gets the timestamp when combat tag expires.
     * 
     * @return Combat tag expiry timestamp in milliseconds
     */
    public long getCombatTagExpiry() {
        return combatTagExpiry;
    }
    
    /**
     * Sets the combat tag expiry timestamp.
     * 
     * @param combatTagExpiry Expiry timestamp in milliseconds
     */
    public void setCombatTagExpiry(long combatTagExpiry) {
        this.combatTagExpiry = combatTagExpiry;
    }
}
