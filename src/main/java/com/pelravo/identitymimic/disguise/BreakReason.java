package com.pelravo.identitymimic.disguise;

/**
 * Defines the reasons why a disguise session can be broken.
 * Each reason has a display message and a color for chat messages.
 */
public enum BreakReason {
    
    // === Player-Initiated ===
    /**
     * Player manually stopped the disguise.
     */
    MANUAL_STOP("Ritual concluded.", "§d"),
    
    // === Stability & Time ===
    /**
     * Player's stability reached zero.
     */
    STABILITY_ZERO("IDENTITY SHATTERED — You've been exposed!", "§c§l"),
    
    /**
     * Identity duration expired.
     */
    IDENTITY_EXPIRED("Identity essence dissipated.", "§6"),
    
    // === Player State Changes ===
    /**
     * Player died while disguised.
     */
    PLAYER_DEATH("Death shattered your soul shard!", "§4§l"),
    
    /**
     * Player logged out while disguised.
     */
    PLAYER_LOGOUT("Essence lost in the void.", "§7"),
    
    // === External Events ===
    /**
     * Admin force-revealed the player.
     */
    ADMIN_FORCE_REVEAL("The gaze of an Elder revealed you!", "§c§l"),
    
    /**
     * Server is shutting down.
     */
    SERVER_SHUTDOWN("The world is collapsing...", "§7"),
    
    // === Channeling Interruptions ===
    /**
     * Player moved during channeling.
     */
    INTERRUPTED_MOVEMENT("Focus broken: Movement detected.", "§e"),
    
    /**
     * Player took damage during channeling.
     */
    INTERRUPTED_DAMAGE("Focus broken: Pain detected.", "§c"),
    
    /**
     * Player performed an action during channeling.
     */
    INTERRUPTED_ACTION("Focus broken: Distraction.", "§e"),
    
    // === Extreme Corruption ===
    /**
     * Player was too corrupted to continue the disguise.
     */
    CORRUPTION_SHATTERED("The corruption has consumed you!", "§4§l"),

    // === Combat ===
    /**
     * Identity broken due to player entering combat.
     */
    COMBAT_BREAK("Combat shattered your concentration!", "§c§l"),

    // === Energy ===
    /**
     * Identity broken because its energy was fully depleted.
     */
    ENERGY_DEPLETED("Identity energy depleted completely!", "§c§l");
    
    /**
     * color holds one or more legacy section-sign formatting codes, for example a color code
     * followed by bold.
     */
    private final String message;
    private final String color;
    
    BreakReason(String message, String color) {
        this.message = message;
        this.color = color;
    }
    
    /**
     * Gets the default message for this reason.
     */
    public String getMessage() {
        return message;
    }
    
    /**
     * Gets the color code for messages.
     */
    public String getColor() {
        return color;
    }
    
    /**
     * Gets the formatted message with color code.
     */
    public String getFormattedMessage() {
        // The codes are prepended with no separator, so the text inherits both the color and any
        // bold.
        return color + message;
    }
    
    /**
     * Checks if this reason is a "harsh" break.
     */
    public boolean isHarshBreak() {
        // The harsh set is death, zero stability, corruption, admin reveal and combat. Expiry,
        // logout, shutdown, energy depletion and the channeling interruptions are not harsh.
        return this == STABILITY_ZERO || 
               this == PLAYER_DEATH || 
               this == CORRUPTION_SHATTERED ||
               this == ADMIN_FORCE_REVEAL ||
               this == COMBAT_BREAK;
    }
    
    /**
     * Checks if this was a voluntary break by the player.
     */
    public boolean isVoluntary() {
        // Logout and server shutdown count as involuntary; only the player's own stop is
        // voluntary.
        return this == MANUAL_STOP;
    }
}
