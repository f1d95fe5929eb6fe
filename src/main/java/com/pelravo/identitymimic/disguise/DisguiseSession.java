package com.pelravo.identitymimic.disguise;

import com.pelravo.identitymimic.folialib.wrapper.task.WrappedTask;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents an active or channeling identity disguise session.
 * Contains all runtime data for tracking the state of an identity disguise.
 */
public class DisguiseSession {
    
    // === Core Identity ===
    private final UUID playerUUID;
    private final String originalPlayerName;
    private final UUID activeIdentityUUID;
    private final String disguisedName;
    private final long createdAt;
    
    // === State ===
    private volatile DisguiseState state;
    /**
     * Kept within 0.0–1.0. It is 1.0 once active or when restored from saved data.
     */
    private volatile double channelProgress;      // 0.0 - 1.0
    /**
     * A value of 0 makes the first tick divide to Infinity, which min() caps at 1.0, so channeling
     * completes at once.
     */
    private final int totalChannelTicks;
    private volatile int elapsedChannelTicks;
    
    // === Channel Positioning (for movement detection) ===
    private double channelStartX;
    /**
     * The start coordinates are never changed after construction. Restored sessions hold 0,0,0.
     */
    private double channelStartY;
    private double channelStartZ;
    
    // === Activation ===
    private volatile long activeSince;            // When transitioned to ACTIVE
    /**
     * A value of 0 reads as expired: isCommitmentLockExpired is true and the remaining seconds are
     * 0.
     */
    private volatile long commitmentLockExpiresAt;
    
    // === Packet Sync ===
    private volatile long lastPacketSync;
    
    // === Combat Tag ===
    // Tracks when the player's combat tag expires
    private volatile long combatTagExpiry;
    
    // === Chat Rate Limiting ===
    // Time of the last special chat command use
    private volatile long lastChatTime;
    
    // === Per-Viewer Desync ===
    private final Map<UUID, UUID> perViewerIdentity;  // viewerUUID → identityUUID override
    
    // === Stability & Corruption (synced from other systems) ===
    private volatile double currentStability;      // 0.0 - 1.0
    
    // Heat mechanic
    private volatile double heat;                 // 0.0 - 100.0
    
    // === Tasks ===
    private volatile WrappedTask illusionStartTask;
    private volatile WrappedTask illusionStopTask;
    
    // === Original Player State (for restoration after disguise) ===
    private volatile String originalSkinValue;
    private volatile String originalSkinSignature;
    /**
     * Not volatile, unlike the skin fields. The setter stores a copy.
     */
    private Collection<org.bukkit.potion.PotionEffect> originalPotionEffects;
    
    /**
     * Creates a new disguise session in CHANNELING state.
     */
    public DisguiseSession(UUID playerUUID, String originalPlayerName, 
                           UUID activeIdentityUUID, String disguisedName,
                           int channelTicks, double startX, double startY, double startZ) {
        this.playerUUID = playerUUID;
        this.originalPlayerName = originalPlayerName;
        this.activeIdentityUUID = activeIdentityUUID;
        this.disguisedName = disguisedName;
        // Wall-clock time at construction, i.e. when channeling starts, not when the disguise
        // becomes active.
        this.createdAt = System.currentTimeMillis();
        
        this.state = DisguiseState.CHANNELING;
        this.channelProgress = 0.0;
        this.totalChannelTicks = channelTicks;
        this.elapsedChannelTicks = 0;
        
        this.channelStartX = startX;
        this.channelStartY = startY;
        this.channelStartZ = startZ;
        
        // 0 means never activated; getActiveDurationMs returns 0 in that case.
        this.activeSince = 0;
        this.commitmentLockExpiresAt = 0;
        
        this.lastPacketSync = 0;
        
        this.combatTagExpiry = 0;  // No combat tag initially
        this.lastChatTime = 0;     // No chat used initially
        this.perViewerIdentity = new ConcurrentHashMap<>();
        // Starts at full stability, which is the STABLE tier.
        this.currentStability = 1.0;
        this.heat = 0.0;
    }
    
    /**
     * Creates a session from saved data.
     * Starts directly in ACTIVE state.
     */
    public DisguiseSession(UUID playerUUID, String originalPlayerName, 
                           UUID activeIdentityUUID, String disguisedName,
                           long createdAt, long activeSince,
                           double currentStability, double heat,
                           String originalSkinValue, String originalSkinSignature) {
        this.playerUUID = playerUUID;
        this.originalPlayerName = originalPlayerName;
        this.activeIdentityUUID = activeIdentityUUID;
        this.disguisedName = disguisedName;
        this.createdAt = createdAt;
        
        this.state = DisguiseState.ACTIVE;
        this.channelProgress = 1.0;
        // 0 is harmless here because tickChannel returns early for ACTIVE sessions and never
        // divides by it.
        this.totalChannelTicks = 0;
        this.elapsedChannelTicks = 0;
        
        this.channelStartX = 0;
        this.channelStartY = 0;
        this.channelStartZ = 0;
        
        this.activeSince = activeSince;
        this.commitmentLockExpiresAt = 0;  // Lock already expired for saved sessions
        
        // Treated as freshly synced at load time.
        this.lastPacketSync = System.currentTimeMillis();
        
        this.combatTagExpiry = 0;
        this.lastChatTime = 0;
        this.perViewerIdentity = new ConcurrentHashMap<>();
        this.currentStability = currentStability;
        this.heat = heat;
        
        // Restore original skin data
        this.originalSkinValue = originalSkinValue;
        this.originalSkinSignature = originalSkinSignature;
    }
    
    // === State Transitions ===
    
    /**
     * Updates the channeling progress.
     * @return true if channeling is complete (progress >= 1.0)
     */
    public boolean tickChannel() {
        // Once interrupted, broken or active, further ticks change nothing and never report
        // completion.
        if (state != DisguiseState.CHANNELING) {
            return false;
        }
        
        elapsedChannelTicks++;
        // Example: with 40 total ticks, 10 elapsed ticks give 0.25. Extra ticks past 40 stay at
        // 1.0.
        channelProgress = Math.min(1.0, (double) elapsedChannelTicks / totalChannelTicks);
        return channelProgress >= 1.0;
    }
    
    /**
     * Transitions the session to ACTIVE state.
     */
    public void activate(long commitmentLockMs) {
        this.state = DisguiseState.ACTIVE;
        this.activeSince = System.currentTimeMillis();
        // Example: activated at time T with a 5000 ms lock, the lock expires at T + 5000.
        this.commitmentLockExpiresAt = this.activeSince + commitmentLockMs;
        this.lastPacketSync = this.activeSince;
        this.channelProgress = 1.0;
    }
    
    /**
     * Transitions the session to INTERRUPTED state.
     */
    public void interrupt() {
        this.state = DisguiseState.INTERRUPTED;
        // Progress resets, but elapsedChannelTicks keeps its count. The tick cannot advance again
        // because the state is no longer CHANNELING.
        this.channelProgress = 0.0;
    }
    
    /**
     * Transitions the session to BROKEN state.
     */
    public void breakDisguise() {
        // Only the state changes. Progress, viewer overrides, tasks and saved skin data are left
        // as they are.
        this.state = DisguiseState.BROKEN;
    }
    
    // === Movement Detection ===
    
    /**
     * Checks if the player has moved beyond the magnitude threshold.
     * @param currentX Current X position
     * @param currentY Current Y position  
     * @param currentZ Current Z position
     * @param threshold Movement threshold in blocks
     * @return true if player moved more than threshold
     */
    public boolean hasMovedBeyondThreshold(double currentX, double currentY, double currentZ, double threshold) {
        double dx = currentX - channelStartX;
        double dy = currentY - channelStartY;
        double dz = currentZ - channelStartZ;
        // Squared distances avoid a square root. Example: a threshold of 0.5 gives a limit of
        // 0.25, and a move of (0.3, 0, 0.4) gives exactly 0.25, which does not count as moved.
        double distSq = dx * dx + dy * dy + dz * dz;
        return distSq > (threshold * threshold);
    }
    
    /**
     * Gets the squared distance since channeling started.
     */
    public double getSquaredDistanceMoved(double currentX, double currentY, double currentZ) {
        double dx = currentX - channelStartX;
        double dy = currentY - channelStartY;
        double dz = currentZ - channelStartZ;
        return dx * dx + dy * dy + dz * dz;
    }
    
    // === Commitment Lock ===
    
    /**
     * Checks if the commitment lock has expired.
     */
    public boolean isCommitmentLockExpired() {
        // Inclusive: at the exact expiry millisecond the lock counts as expired.
        return System.currentTimeMillis() >= commitmentLockExpiresAt;
    }
    
    /**
     * Gets remaining seconds on commitment lock.
     */
    public int getCommitmentLockRemainingSeconds() {
        long remaining = commitmentLockExpiresAt - System.currentTimeMillis();
        // Rounded up. Example: 1200 ms left shows 2 seconds, and 1 ms left shows 1.
        return remaining > 0 ? (int) Math.ceil(remaining / 1000.0) : 0;
    }
    
    // === Per-Viewer Desync ===
    
    /**
     * Sets a per-viewer identity override for desync.
     */
    public void setViewerIdentity(UUID viewerUUID, UUID identityUUID) {
        // ConcurrentHashMap rejects null keys and values, so a null viewer or identity throws
        // NullPointerException.
        perViewerIdentity.put(viewerUUID, identityUUID);
    }
    
    /**
     * Removes a per-viewer identity override.
     */
    public void removeViewerIdentity(UUID viewerUUID) {
        perViewerIdentity.remove(viewerUUID);
    }
    
    /**
     * Gets the per-viewer identity override for a specific viewer.
     * Returns null if the viewer has no override.
     */
    public UUID getViewerIdentity(UUID viewerUUID) {
        return perViewerIdentity.get(viewerUUID);
    }
    
    /**
     * Gets the effective identity for a viewer (viewer-specific or default).
     */
    public UUID getEffectiveIdentityForViewer(UUID viewerUUID) {
        UUID override = perViewerIdentity.get(viewerUUID);
        // Viewers without an override see the session's main identity.
        return override != null ? override : activeIdentityUUID;
    }
    
    /**
     * Clears all per-viewer identity overrides.
     */
    public void clearAllDesync() {
        perViewerIdentity.clear();
    }
    
    /**
     * Checks if there are any per-viewer overrides active.
     */
    public boolean hasDesyncEntries() {
        return !perViewerIdentity.isEmpty();
    }
    
    // === Stability Management ===
    
    /**
     * Sets the current stability value (synced from other systems).
     * @param stability Value between 0.0 and 1.0
     */
    public void setCurrentStability(double stability) {
        // Example: 1.3 becomes 1.0 and -0.2 becomes 0.0. NaN passes through unclamped and falls to
        // SHATTERED in getStabilityTier.
        this.currentStability = Math.max(0.0, Math.min(1.0, stability));
    }
    
    /**
     * Gets the current stability value.
     */
    public double getCurrentStability() {
        return currentStability;
    }
    
    /**
     * Gets the stability tier based on current stability.
     */
    public StabilityTier getStabilityTier() {
        // The bounds are strict: exactly 0.7 is DEGRADING, 0.5 is UNSTABLE, 0.2 is CHAOS and 0.0
        // is SHATTERED.
        if (currentStability > 0.7) return StabilityTier.STABLE;
        if (currentStability > 0.5) return StabilityTier.DEGRADING;
        if (currentStability > 0.2) return StabilityTier.UNSTABLE;
        if (currentStability > 0.0) return StabilityTier.CHAOS;
        return StabilityTier.SHATTERED;
    }
    
    /**
     * Represents the stability tiers for visual effects.
     */
    public enum StabilityTier {
        STABLE(0.0),        // No effects (>70%)
        DEGRADING(0.15),    // 15% glitch chance (50-70%)
        UNSTABLE(0.35),     // 35% glitch chance (20-50%)
        CHAOS(0.60),        // 60% glitch chance (0-20%)
        SHATTERED(1.0);     // 100% glitch chance (0%)
        
        private final double glitchProbability;
        
        StabilityTier(double glitchProbability) {
            this.glitchProbability = glitchProbability;
        }
        
        public double getGlitchProbability() { return glitchProbability; }
        public boolean hasVisibleEffects() { return this != STABLE; }
    }
    
    // === Heat Mechanic ===
    
    /**
     * Adds heat, clamped to the 0.0 - 100.0 range.
     * @param amount Heat to add
     */
    public void addHeat(double amount) {
        // A negative amount cools the session. Example: 95 + 10 gives 100, and 5 - 10 gives 0.
        this.heat = Math.max(0.0, Math.min(100.0, this.heat + amount));
    }
    
    /**
     * Gets the current heat value.
     */
    public double getHeat() {
        return heat;
    }
    
    /**
     * Resets heat to zero.
     */
    public void resetHeat() {
        this.heat = 0.0;
    }
    
    /**
     * Gets glitch probability multiplier based on heat.
     * Overheating (>= 60) doubles glitch chance.
     */
    public double getHeatGlitchMultiplier() {
        // The bounds are inclusive: exactly 30 gives 1.5 and exactly 60 gives 2.0.
        if (heat >= 60.0) return 2.0;  // Overheating
        if (heat >= 30.0) return 1.5;  // Warm
        return 1.0;                     // Normal
    }
    
    /**
     * Gets heat decay multiplier (1.5 when overheating).
     */
    public double getHeatDecayMultiplier() {
        return heat >= 60.0 ? 1.5 : 1.0;
    }
    
    // === Combat Tagging ===
    
    /**
     * Applies a combat tag for the given duration.
     * @param durationMs Duration in milliseconds
     */
    public void applyCombatTag(long durationMs) {
        // This replaces the expiry rather than extending it, so a shorter duration can shorten an
        // existing tag.
        this.combatTagExpiry = System.currentTimeMillis() + durationMs;
    }
    
    /**
     * Checks if the player is currently in combat.
     * @return true if combat tag is active
     */
    public boolean isCombatTagged() {
        // Strict comparison. The initial 0 expiry means the session starts untagged.
        return System.currentTimeMillis() < combatTagExpiry;
    }
    
    /**
     * Gets remaining combat tag duration in seconds.
     * @return Seconds remaining, or 0 if not tagged
     */
    public int getCombatTagRemainingSeconds() {
        long remaining = combatTagExpiry - System.currentTimeMillis();
        return remaining > 0 ? (int) Math.ceil(remaining / 1000.0) : 0;
    }
    
    // === Chat Rate Limiting ===
    
    /**
     * Records that the player used a special chat command.
     */
    public void recordChat() {
        this.lastChatTime = System.currentTimeMillis();
    }
    
    /**
     * Checks if the player can use a special chat command.
     * @param cooldownMs Cooldown in milliseconds
     * @return true if cooldown has expired
     */
    public boolean canChat(long cooldownMs) {
        // With lastChatTime at 0, the first use passes any realistic cooldown.
        return System.currentTimeMillis() - lastChatTime >= cooldownMs;
    }
    
    // === Getters ===
    
    public UUID getPlayerUUID() {
        return playerUUID;
    }
    
    public String getOriginalPlayerName() {
        return originalPlayerName;
    }
    
    public UUID getActiveIdentityUUID() {
        return activeIdentityUUID;
    }
    
    public String getDisguisedName() {
        return disguisedName;
    }
    
    public long getCreatedAt() {
        return createdAt;
    }
    
    public DisguiseState getState() {
        return state;
    }
    
    public double getChannelProgress() {
        return channelProgress;
    }
    
    public int getTotalChannelTicks() {
        return totalChannelTicks;
    }
    
    public int getElapsedChannelTicks() {
        return elapsedChannelTicks;
    }
    
    public long getActiveSince() {
        return activeSince;
    }
    
    public long getCommitmentLockExpiresAt() {
        return commitmentLockExpiresAt;
    }
    
    public long getLastPacketSync() {
        return lastPacketSync;
    }
    
    public void setLastPacketSync(long time) {
        this.lastPacketSync = time;
    }
    
    /**
     * Same value as getCurrentStability.
     */
    public double getStability() {
        return currentStability;
    }

    public long getActiveDurationMs() {
        // 0 before activation rather than time since the epoch.
        if (activeSince == 0) return 0;
        return System.currentTimeMillis() - activeSince;
    }

    // Alias of getActiveDurationMs
    public long getActiveDuration() {
        return getActiveDurationMs();
    }
    
    @Override
    public String toString() {
        return "DisguiseSession{" +
                "player=" + playerUUID +
                ", identity=" + activeIdentityUUID +
                ", name='" + disguisedName + '\'' +
                ", state=" + state +
                ", stability=" + String.format("%.2f", currentStability) +
                ", lockRemaining=" + getCommitmentLockRemainingSeconds() + "s" +
                '}';
    }
    
    // === Visual Effect Control ===
    
    /**
     * Sets the stability value.
     * @param stability Value between 0.0 and 1.0
     */
    public void setStability(double stability) {
        // Same clamp as setCurrentStability.
        this.currentStability = Math.max(0.0, Math.min(1.0, stability));
    }
    
    /**
     * Sets the heat value.
     * @param heat Value between 0.0 and 100.0
     */
    public void setHeat(double heat) {
        this.heat = Math.max(0.0, Math.min(100.0, heat));
    }
    
    /**
     * Gets the illusion start task for visual effects.
     */
    public WrappedTask getIllusionStartTask() {
        return illusionStartTask;
    }
    
    /**
     * Sets the illusion start task for visual effects.
     */
    public void setIllusionStartTask(WrappedTask task) {
        this.illusionStartTask = task;
    }
    
    /**
     * Gets the illusion stop task for visual effects/auras.
     */
    public WrappedTask getIllusionStopTask() {
        return illusionStopTask;
    }
    
    /**
     * Sets the illusion stop task for visual effects/auras.
     */
    public void setIllusionStopTask(WrappedTask task) {
        this.illusionStopTask = task;
    }
    
    /**
     * Checks if the session is in an active disguise state.
     */
    public boolean isDisguised() {
        // A session that is still channeling does not count as disguised.
        return state == DisguiseState.ACTIVE;
    }
    
    // === Skin Storage ===
    
    public String getOriginalSkinValue() {
        return originalSkinValue;
    }
    
    public void setOriginalSkinValue(String originalSkinValue) {
        this.originalSkinValue = originalSkinValue;
    }
    
    public String getOriginalSkinSignature() {
        return originalSkinSignature;
    }
    
    public void setOriginalSkinSignature(String originalSkinSignature) {
        this.originalSkinSignature = originalSkinSignature;
    }
    
    // === Potion Effect Storage ===
    
    public Collection<org.bukkit.potion.PotionEffect> getOriginalPotionEffects() {
        return originalPotionEffects;
    }
    
    public void setOriginalPotionEffects(Collection<org.bukkit.potion.PotionEffect> effects) {
        // The copy is taken here, but the getter returns the stored list itself, so callers can
        // modify it.
        this.originalPotionEffects = effects != null ? new java.util.ArrayList<>(effects) : null;
    }
}
