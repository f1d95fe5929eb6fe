package com.pelravo.identitymimic.util;

import org.bukkit.Bukkit;

/**
 * Enum representing supported Minecraft versions for NMS compatibility.
 * Provides automatic detection and version-specific behavior routing.
 */
public enum NmsVersion {
    V1_16(16),
    V1_17(17),
    V1_18(18),
    V1_19(19),
    V1_20(20),
    V1_21(21),
    /**
     * A minor of 999 makes UNKNOWN.isAtLeast true against every constant, but current() never
     * returns UNKNOWN.
     */
    UNKNOWN(999);
    
    private final int minor;
    
    NmsVersion(int minor) {
        this.minor = minor;
    }
    
    public int getMinor() {
        return minor;
    }
    
    /**
     * Set on the first call to current(). Later calls return it without detecting again.
     */
    private static NmsVersion cachedVersion = null;
    
    /**
     * Detect the current server's Minecraft version.
     * Result is cached.
     */
    public static NmsVersion current() {
        if (cachedVersion != null) {
            return cachedVersion;
        }
        
        String versionString = Bukkit.getBukkitVersion();
        
        try {
            // Extract major.minor from bukkit version (e.g., "1.20.4-R0.1-SNAPSHOT" -> "1.20")
            String cleanVersion = versionString.split("-")[0];
            String[] parts = cleanVersion.split("\\.");
            
            if (parts.length >= 2) {
                // Minors below 16 clamp up and minors above 21 clamp down. For example, "1.8.8"
                // yields V1_16 and "1.22" yields V1_21.
                int minor = Integer.parseInt(parts[1]);
                
                // Map to known versions
                switch (minor) {
                    case 16 -> cachedVersion = V1_16;
                    case 17 -> cachedVersion = V1_17;
                    case 18 -> cachedVersion = V1_18;
                    case 19 -> cachedVersion = V1_19;
                    case 20 -> cachedVersion = V1_20;
                    case 21 -> cachedVersion = V1_21;
                    default -> {
                        // Clamp versions outside the known range
                        if (minor > 21) {
                            cachedVersion = V1_21; // Default to newest known
                        } else if (minor < 16) {
                            cachedVersion = V1_16; // Default to oldest supported
                        } else {
                            cachedVersion = UNKNOWN;
                        }
                    }
                }
            } else {
                // A version string with no dot ends up here.
                cachedVersion = UNKNOWN;
            }
            
        } catch (Exception e) {
            // Fallback detection using server package
            try {
                // Reached when parsing throws, such as for a non-numeric minor. This reads the
                // last segment of the server class's package, e.g. "v1_20_R3".
                String packageName = Bukkit.getServer().getClass().getPackage().getName();
                String nmsVersion = packageName.substring(packageName.lastIndexOf('.') + 1);
                
                // Matching is by substring, so every revision suffix of a minor maps to the same
                // constant.
                if (nmsVersion.contains("v1_16")) cachedVersion = V1_16;
                else if (nmsVersion.contains("v1_17")) cachedVersion = V1_17;
                else if (nmsVersion.contains("v1_18")) cachedVersion = V1_18;
                else if (nmsVersion.contains("v1_19")) cachedVersion = V1_19;
                else if (nmsVersion.contains("v1_20")) cachedVersion = V1_20;
                else if (nmsVersion.contains("v1_21")) cachedVersion = V1_21;
                else cachedVersion = UNKNOWN;
                
            } catch (Exception ex) {
                cachedVersion = UNKNOWN;
            }
        }
        
        // Default to newest known for unknown versions (best effort compatibility)
        if (cachedVersion == UNKNOWN) {
            // Every path that could not place the version ends at V1_21.
            cachedVersion = V1_21;
        }
        
        return cachedVersion;
    }
    
    /**
     * Check if current version is at least the specified version.
     */
    public boolean isAtLeast(NmsVersion other) {
        return this.minor >= other.minor;
    }
    
    /**
     * Check if current version uses legacy player info packets.
     * True when ClientboundPlayerInfoUpdatePacket is not present.
     */
    public boolean isLegacyPlayerInfo() {
        // Ignores this constant and probes the running server, so all constants give the same
        // answer. Each call repeats the class lookup.
        try {
            Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket");
            return false; // New packet exists, modern version
        } catch (ClassNotFoundException e) {
            return true; // New packet doesn't exist, legacy version
        }
    }
    
    /**
     * Check if current version uses a dedicated player spawn packet.
     * True when either ClientboundAddPlayerPacket or the 1.16 R3 named entity spawn packet exists.
     */
    public boolean isLegacyPlayerSpawn() {
        // The same kind of runtime probe. Either class being present means legacy, and a server
        // with neither counts as non-legacy.
        try {
            Class.forName("net.minecraft.network.protocol.game.ClientboundAddPlayerPacket");
            return true; // Dedicated player spawn packet exists
        } catch (ClassNotFoundException e) {
            try {
                Class.forName("net.minecraft.server.v1_16_R3.PacketPlayOutNamedEntitySpawn");
                return true; // Legacy packet exists, legacy version
            } catch (ClassNotFoundException ex) {
                return false; // Neither exists, future version
            }
        }
    }
    
    /**
     * Check if current version uses legacy scoreboard APIs.
     * True for 1.16.x, false for 1.17+.
     */
    public boolean isLegacyScoreboard() {
        // Compares minor numbers, so only V1_16 returns true.
        return !isAtLeast(V1_17);
    }
}
