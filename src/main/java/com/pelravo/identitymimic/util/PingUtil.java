package com.pelravo.identitymimic.util;

import org.bukkit.entity.Player;

/**
 * Utility to get player ping in a cross-platform way.
 */
public class PingUtil {

    /**
     * Get player ping.
     * 
     * @param player The player
     * @return Ping in ms, or 50 as a safe default
     */
    public static int getPing(Player player) {
        // A null player gets the same fallback of 50 as a failed lookup.
        if (player == null) return 50;

        // NoSuchMethodError is an Error, not an Exception, so it is named separately to reach the
        // reflective fallback on servers without getPing.
        try {
            // Try the API method first
            return player.getPing();
        } catch (NoSuchMethodError | Exception e) {
            // Fallback to NMS reflection
            try {
                Object entityPlayer = player.getClass().getMethod("getHandle").invoke(player);
                // Any reflection failure, including a missing field or a non-Integer value failing
                // the cast, ends in the fallback of 50.
                return (int) entityPlayer.getClass().getField("ping").get(entityPlayer);
            } catch (Exception ex) {
                return 50; // Default safe value
            }
        }
    }
}
