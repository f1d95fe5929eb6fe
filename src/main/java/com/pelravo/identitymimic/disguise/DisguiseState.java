package com.pelravo.identitymimic.disguise;

/**
 * Defines the possible states of a disguise session.
 */
public enum DisguiseState {
    /**
     * No active disguise. Player is in their natural state.
     */
    IDLE,
    
    /**
     * Disguise is being channeled. Player must stand still.
     * Progress is tracked and can be interrupted by movement.
     */
    CHANNELING,
    
    /**
     * Disguise is active. Player has adopted the selected identity.
     */
    ACTIVE,
    
    /**
     * Channeling was interrupted.
     */
    INTERRUPTED,
    
    /**
     * Disguise was broken (stability drained or forcibly revealed).
     */
    BROKEN;
    
    /**
     * Checks if this state allows initiating a new disguise.
     */
    public boolean canInitiateDisguise() {
        // INTERRUPTED and BROKEN also refuse a new disguise; only IDLE allows one.
        return this == IDLE;
    }
    
    /**
     * Checks if this state is in a transitional phase.
     */
    public boolean isTransforming() {
        // Only CHANNELING is transitional. INTERRUPTED counts as neither transforming nor active.
        return this == CHANNELING;
    }
    
    /**
     * Checks if this state represents an active disguise.
     */
    public boolean isActive() {
        return this == ACTIVE;
    }
}
