package com.pelravo.identitymimic.identity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Identity {

    private final UUID id;
    private final UUID originalPlayerUUID;
    private final String originalPlayerName;
    private IdentitySkin skin;  // Mutable
    private final IdentityTier tier;
    private final long createdAt;
    
    // Dynamic attributes
    private double stability;
    private double corruption;
    private int masteryXP;
    private long expiryTime;
    
    // History
    private List<String> usageHistory;
    private UUID obtainedBy;
    
    // Name spoofing fields
    private String customDisplayName;
    
    // Gameplay abilities — ability IDs this identity grants
    private List<String> abilities;
    
    // Declarative Triggers map (Event name -> List of action maps)
    private java.util.Map<String, List<java.util.Map<String, Object>>> triggers;

    // Temp tracking
    private int timesUsed;
    private long lastUsedAt;
    private int suspicionPoints;
    private long totalUsageTimeMs;

    // Per-identity overrides (null when not set)
    private Integer durationOverride;
    private Double stabilityDecayOverride;

    /**
     * Creates a new Identity.
     */
    public Identity(UUID originalPlayerUUID, String originalPlayerName, 
                    IdentitySkin skin, IdentityTier tier, UUID obtainedBy) {
        this.id = UUID.randomUUID();
        this.originalPlayerUUID = originalPlayerUUID;
        this.originalPlayerName = originalPlayerName;
        this.skin = skin;
        this.tier = tier;
        this.obtainedBy = obtainedBy;
        this.createdAt = System.currentTimeMillis();
        
        // Initialize defaults
        this.stability = 1.0;  // Start at full stability
        this.corruption = 0.0; // Start uncorrupted
        this.masteryXP = 0;
        // The 1000L keeps the seconds-to-milliseconds product in long arithmetic. The duration
        // override is not used here.
        this.expiryTime = System.currentTimeMillis() + (tier.getDurationSeconds() * 1000L);
        this.usageHistory = new ArrayList<>();
        this.timesUsed = 0;
        this.lastUsedAt = 0;
        this.suspicionPoints = 0;
        this.totalUsageTimeMs = 0;
        this.abilities = new ArrayList<>();
        this.triggers = new HashMap<>();
    }

    /**
     * Creates an Identity with a specific ID.
     */
    public Identity(UUID id, UUID originalPlayerUUID, String originalPlayerName,
                    IdentitySkin skin, IdentityTier tier, UUID obtainedBy) {
        // Only the id is taken from the caller. createdAt, stats and expiry are reset as for a new
        // identity, so stored values must be restored through setters, and createdAt has no
        // setter.
        this.id = id;
        this.originalPlayerUUID = originalPlayerUUID;
        this.originalPlayerName = originalPlayerName;
        this.skin = skin;
        this.tier = tier;
        this.obtainedBy = obtainedBy;
        this.createdAt = System.currentTimeMillis();
        
        this.stability = 1.0;
        this.corruption = 0.0;
        this.masteryXP = 0;
        this.expiryTime = System.currentTimeMillis() + (tier.getDurationSeconds() * 1000L);
        this.usageHistory = new ArrayList<>();
        this.timesUsed = 0;
        this.lastUsedAt = 0;
        this.suspicionPoints = 0;
        this.totalUsageTimeMs = 0;
        this.abilities = new ArrayList<>();
        this.triggers = new HashMap<>();
    }

    // ==================== Getters ====================

    public UUID getId() {
        return id;
    }

    public UUID getOriginalPlayerUUID() {
        return originalPlayerUUID;
    }

    public String getOriginalPlayerName() {
        return originalPlayerName;
    }

    public IdentitySkin getSkin() {
        return skin;
    }

    public void setSkin(IdentitySkin skin) {
        this.skin = skin;
    }

    public IdentityTier getTier() {
        return tier;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public double getStability() {
        return stability;
    }

    public double getCorruption() {
        return corruption;
    }

    public CorruptionState getCorruptionState() {
        return CorruptionState.fromPercentage(corruption);
    }

    public int getMasteryXP() {
        return masteryXP;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    /**
     * Strict comparison, so the identity is still unexpired at exactly expiryTime.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() > expiryTime;
    }

    public List<String> getUsageHistory() {
        // Returns a copy, so callers cannot change the stored history through it. A null history
        // (see setUsageHistory) reads as empty.
        return usageHistory == null ? new ArrayList<>() : new ArrayList<>(usageHistory);
    }

    public UUID getObtainedBy() {
        return obtainedBy;
    }

    public int getTimesUsed() {
        return timesUsed;
    }

    public long getLastUsedAt() {
        return lastUsedAt;
    }

    public int getSuspicionPoints() {
        return suspicionPoints;
    }

    public long getTotalUsageTimeMs() {
        return totalUsageTimeMs;
    }

    /**
     * Calculates mastery level based on XP.
     */
    public int getMasteryLevel() {
        // Every 100 XP = 1 level
        return masteryXP / 100;
    }

    // ==================== Setters ====================

    public void setStability(double stability) {
        // Stability is always kept within 0..1, and the add and remove helpers go through this.
        this.stability = Math.max(0.0, Math.min(1.0, stability));
    }

    public void addStability(double amount) {
        setStability(this.stability + amount);
    }

    public void removeStability(double amount) {
        setStability(this.stability - amount);
    }

    public void setCorruption(double corruption) {
        this.corruption = Math.max(0.0, Math.min(1.0, corruption));
    }

    public void addCorruption(double amount) {
        setCorruption(this.corruption + amount);
    }

    public void setMasteryXP(int masteryXP) {
        this.masteryXP = masteryXP;
    }

    public void addMasteryXP(int xp) {
        this.masteryXP += xp;
    }

    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public void setObtainedBy(UUID obtainedBy) {
        this.obtainedBy = obtainedBy;
    }

    public void setTimesUsed(int timesUsed) {
        this.timesUsed = timesUsed;
    }
    
    public void setLastUsedAt(long lastUsedAt) {
        this.lastUsedAt = lastUsedAt;
    }
    
    /**
     * Stores the given list itself, including null, which recordUsage later replaces with a new
     * list.
     */
    public void setUsageHistory(List<String> usageHistory) {
        this.usageHistory = usageHistory;
    }

    // ==================== Logic ====================

    /**
     * Records a usage event.
     */
    public void recordUsage(String message) {
        if (usageHistory == null) {
            usageHistory = new ArrayList<>();
        }
        usageHistory.add(message);
        timesUsed++;
        lastUsedAt = System.currentTimeMillis();
        
        // Keep only last 50 entries
        if (usageHistory.size() > 50) {
            usageHistory.remove(0);
        }
    }

    /**
     * Adds suspicion points.
     */
    public void addSuspicionPoints(int points) {
        // Negative points subtract, but the total never goes below zero.
        this.suspicionPoints = Math.max(0, this.suspicionPoints + points);
    }

    /**
     * Adds to total usage time.
     */
    public void addUsageTime(long ms) {
        this.totalUsageTimeMs += ms;
    }

    /**
     * Returns the level of a specific upgrade (0 if not applied).
     */
    public int getUpgradeLevel(String upgradeType) {
        if (abilities == null) return 0;
        for (String ab : abilities) {
            // The prefix includes the colon, so one type name never matches a longer name that
            // starts with it. The first match wins, and a non-numeric level reads as 0.
            if (ab.startsWith("upg_" + upgradeType + ":")) {
                try {
                    return Integer.parseInt(ab.substring(ab.indexOf(":") + 1));
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Applies or upgrades an identity upgrade.
     * Storage format: "upg_type:level"
     */
    public void setUpgradeLevel(String upgradeType, int level) {
        if (abilities == null) abilities = new ArrayList<>();
        
        // Remove old version of this upgrade
        abilities.removeIf(ab -> ab.startsWith("upg_" + upgradeType + ":"));
        
        if (level > 0) {
            abilities.add("upg_" + upgradeType + ":" + level);
        }
    }

    /**
     * Applies decay to stability.
     */
    public void applyDecay(double decayRate) {
        // When set, the per-identity override fully replaces the tier's decay multiplier rather
        // than scaling it.
        double decayMultiplier = (stabilityDecayOverride != null) ? stabilityDecayOverride : tier.getStabilityDecayMultiplier();
        
        // Meditation rate upgrade reduces decay
        int medLvl = getUpgradeLevel("meditation_rate");
        if (medLvl > 0) {
            // Each meditation level cuts decay by 12%, floored at 40%. For example, level 1 gives
            // 0.88 and level 5 gives 0.40, and any higher level stays at 0.40.
            decayMultiplier *= Math.max(0.4, 1.0 - (0.12 * medLvl));
        }

        double effectiveDecay = decayRate * decayMultiplier;
        
        // Corruption amplifies decay
        effectiveDecay *= (1.0 + (corruption * 0.5));
        
        removeStability(effectiveDecay);
        
        // Check for corruption accumulation
        if (stability < 0.5) {
            addCorruption(decayRate * 0.1);
        }
    }

    /**
     * Checks if this identity can still be used.
     */
    public boolean isUsable() {
        // Zero stability, expiry, or corruption of 1.0 each make the identity unusable.
        return !isExpired() 
            && stability > 0 
            && getCorruptionState() != CorruptionState.SHATTERED;
    }

    /**
     * Checks if a specific unlock is available based on mastery.
     */
    public boolean hasUnlock(String unlockId) {
        // Levels come from masteryXP / 100, so hot_swap needs 500 XP. Unknown ids always return
        // false.
        return switch (unlockId) {
            case "stability_regen" -> getMasteryLevel() >= 1;
            case "energy_efficiency" -> getMasteryLevel() >= 2;
            case "chat_spoof" -> getMasteryLevel() >= 3;
            case "hot_swap" -> getMasteryLevel() >= 5;
            default -> false;
        };
    }

    @Override
    public String toString() {
        return "Identity{" +
                "id=" + id +
                ", name='" + originalPlayerName + '\'' +
                ", tier=" + tier.name() +
                ", stability=" + String.format("%.2f", stability) +
                ", corruption=" + String.format("%.2f", corruption) +
                ", mastery=" + getMasteryLevel() +
                '}';
    }
    
    // ==================== Name Spoofing ====================
    
    /**
     * Gets the custom display name.
     * Returns null if no custom name is set.
     */
    public String getCustomDisplayName() {
        return customDisplayName;
    }
    
    /**
     * Sets a custom display name for this identity.
     */
    public void setCustomDisplayName(String customDisplayName) {
        this.customDisplayName = customDisplayName;
    }
    
    /**
     * Gets the stored abilities list, including upgrade entries.
     */
    public List<String> getRawAbilities() {
        if (abilities == null) abilities = new ArrayList<>();
        // Returns the live list, upgrade entries included, so changes here change upgrade levels
        // too.
        return abilities;
    }

    /**
     * Gets all abilities granted by this identity, filtered for gameplay.
     * Internal metadata (those starting with upg_) are filtered out here.
     */
    public List<String> getAbilities() {
        if (abilities == null) abilities = new ArrayList<>();
        List<String> gameplayAbilities = new ArrayList<>();
        for (String ab : abilities) {
            if (!ab.startsWith("upg_")) {
                gameplayAbilities.add(ab);
            }
        }
        
        // The fallback kit is used only when no non-upgrade entry exists, so upgrade entries alone
        // still trigger it. The list is built fresh each call and never stored, so editing it does
        // not change this identity. A null tier, or a tier not listed, gives an empty list.
        if (gameplayAbilities.isEmpty()) {
            // Define sensible default kits based on Tier
            List<String> fallbacks = new ArrayList<>();
            if (tier != null) {
                switch (tier) {
                    case COMMON -> {
                        fallbacks.add("speed_dash");
                        fallbacks.add("phantom_step");
                    }
                    case RARE -> {
                        fallbacks.add("blood_thirst");
                        fallbacks.add("paranoia_whisper");
                    }
                    case ANCIENT -> {
                        fallbacks.add("shadow_veil");
                        fallbacks.add("void_blink");
                        fallbacks.add("phantom_clone");
                    }
                    case CELESTIAL -> {
                        fallbacks.add("royal_decree");
                        fallbacks.add("golden_protection");
                        fallbacks.add("reality_tear");
                    }
                    default -> {
                    }
                }
            }
            return fallbacks;
        }
        
        return gameplayAbilities;
    }
    
    /**
     * Sets the list of abilities for this identity.
     */
    public void setAbilities(List<String> abilities) {
        this.abilities = abilities;
    }
    
    /**
     * Returns the map of declarative triggers.
     * Key: Event Name
     * Value: List of action maps
     */
    public java.util.Map<String, List<java.util.Map<String, Object>>> getTriggers() {
        return triggers;
    }
    
    /**
     * Sets the triggers for this identity.
     */
    public void setTriggers(java.util.Map<String, List<java.util.Map<String, Object>>> triggers) {
        this.triggers = triggers;
    }

    public Integer getDurationOverride() {
        return durationOverride;
    }

    public void setDurationOverride(Integer durationOverride) {
        this.durationOverride = durationOverride;
    }

    public Double getStabilityDecayOverride() {
        return stabilityDecayOverride;
    }

    public void setStabilityDecayOverride(Double stabilityDecayOverride) {
        this.stabilityDecayOverride = stabilityDecayOverride;
    }

    /**
     * Gets the effective name of this identity.
     * Returns custom name if set, otherwise the original player name.
     */
    public String getEffectiveName() {
        // Only null falls back to the original name, so an empty custom name is still used.
        return customDisplayName != null ? customDisplayName : originalPlayerName;
    }
}
