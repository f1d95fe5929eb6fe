/*
 * Sorts a corruption fraction into four ordered states, each with its range bounds and a chaos
 * multiplier.
 */
package com.pelravo.identitymimic.identity;

/**
 * Represents the corruption state based on percentage ranges.
 */
public enum CorruptionState {
    PURE(0.0, 0.5),
    TAINTED(0.5, 0.8),
    UNSTABLE(0.8, 1.0),
    /**
     * Only exactly 1.0 maps here.
     */
    SHATTERED(1.0, 1.0);

    private final double minCorruption;
    private final double maxCorruption;

    CorruptionState(double minCorruption, double maxCorruption) {
        this.minCorruption = minCorruption;
        this.maxCorruption = maxCorruption;
    }

    public static CorruptionState fromPercentage(double corruption) {
        // Clamping first sends out-of-range input to an end (1.3 gives SHATTERED, -0.2 gives
        // PURE). The checks run from the top, so a boundary value such as 0.8 gets the higher
        // state, UNSTABLE.
        corruption = Math.max(0.0, Math.min(1.0, corruption));
        if (corruption >= 1.0) return SHATTERED;
        if (corruption >= 0.8) return UNSTABLE;
        if (corruption >= 0.5) return TAINTED;
        return PURE;
    }

    public double getMinCorruption() {
        return minCorruption;
    }

    public double getMaxCorruption() {
        return maxCorruption;
    }

    /**
     * Gets the chaos multiplier for this state.
     */
    public double getChaosMultiplier() {
        return switch (this) {
            case PURE -> 0.5;
            case TAINTED -> 1.0;
            case UNSTABLE -> 1.5;
            case SHATTERED -> 2.0;
        };
    }
}
