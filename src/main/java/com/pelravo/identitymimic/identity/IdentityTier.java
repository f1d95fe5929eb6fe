/*
 * Four fixed identity tiers, each with a colour-coded label, a stability decay multiplier, a
 * duration in seconds and a base value, plus a separate weight from getWeight.
 */
package com.pelravo.identitymimic.identity;

import org.bukkit.ChatColor;

public enum IdentityTier {

    COMMON("&7Common", 1.0, 3600, 500),
    RARE("&3Rare", 1.3, 5400, 750),
    ANCIENT("&6Ancient", 1.6, 7200, 1000),
    CELESTIAL("&d&lCelestial", 2.0, 9000, 1500);

    private final String displayName;
    private final double stabilityDecayMultiplier;
    private final int durationSeconds;
    private final int baseValue;

    IdentityTier(String displayName, double stabilityDecayMultiplier,
                 int durationSeconds, int baseValue) {
        // The & colour codes are translated once when the enum is initialised, so getDisplayName
        // returns ready formatted text.
        this.displayName = ChatColor.translateAlternateColorCodes('&', displayName);
        this.stabilityDecayMultiplier = stabilityDecayMultiplier;
        this.durationSeconds = durationSeconds;
        this.baseValue = baseValue;
    }

    public String getDisplayName() {
        return displayName;
    }

    public double getStabilityDecayMultiplier() {
        return stabilityDecayMultiplier;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public int getBaseValue() {
        return baseValue;
    }

    /**
     * Weights 1, 2, 3 and 5 grow faster than declaration order, so CELESTIAL is not simply its
     * ordinal plus one.
     */
    public int getWeight() {
        return switch (this) {
            case COMMON -> 1;
            case RARE -> 2;
            case ANCIENT -> 3;
            case CELESTIAL -> 5;
        };
    }
}
