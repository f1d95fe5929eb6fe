/*
 * Holds one skin texture value and signature plus the time the object was created, taken from a
 * live player's profile or a built-in default. getTextureHash pulls a short hash out of the
 * decoded value, which toString uses for display.
 */
package com.pelravo.identitymimic.identity;

import com.comphenix.protocol.wrappers.WrappedGameProfile;
import com.comphenix.protocol.wrappers.WrappedSignedProperty;
import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.Base64;
import java.util.Collection;

import org.bukkit.entity.Player;

public class IdentitySkin {

    private final String skinValue;
    private final String skinSignature;
    /**
     * Set at construction, not when the texture was fetched remotely; isValid measures age from
     * here.
     */
    private final long fetchedAt;

    /**
     * Tries the Paper profile's textures property, then ProtocolLib's wrapped profile; any
     * exception, or a profile without textures, yields defaultSkin().
     */
    public static IdentitySkin fromPlayer(Player player) {
        try {
            // Try Paper native profile API first
            PlayerProfile profile = player.getPlayerProfile();
            for (ProfileProperty property : profile.getProperties()) {
                if (property.getName().equals("textures")) {
                    return new IdentitySkin(property.getValue(), property.getSignature());
                }
            }
            // Fallback: WrappedGameProfile for compatibility
            WrappedGameProfile wrappedProfile = WrappedGameProfile.fromPlayer(player);
            if (wrappedProfile != null) {
                Collection<WrappedSignedProperty> textures = wrappedProfile.getProperties().get("textures");
                if (textures != null && !textures.isEmpty()) {
                    WrappedSignedProperty prop = textures.iterator().next();
                    return new IdentitySkin(prop.getValue(), prop.getSignature());
                }
            }
        } catch (Exception e) {
            // Fall back to the default skin
        }
        return defaultSkin();
    }

    /**
     * Returns a new instance on each call, so its fetchedAt is the call time.
     */
    public static IdentitySkin defaultSkin() {
        return new IdentitySkin(
                "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvM2M1YjI1N2U3ZGE1YjU2YmFhZmFhMTI2ZDU0ZGNmMTk2YmE2ZTIyOTZlY2FhN2U3MWM0MmVkOTFmNGM0In19fQ==",
                "default-signature");
    }

    public IdentitySkin(String skinValue, String skinSignature) {
        this.skinValue = skinValue;
        this.skinSignature = skinSignature;
        this.fetchedAt = System.currentTimeMillis();
    }

    public String getSkinValue() {
        return skinValue;
    }

    public String getSkinSignature() {
        return skinSignature;
    }

    public long getFetchedAt() {
        return fetchedAt;
    }

    public boolean isValid() {
        // Valid for 30 days
        long MAX_AGE = 30L * 24 * 60 * 60 * 1000;
        return (System.currentTimeMillis() - fetchedAt) < MAX_AGE;
    }

    public String getTextureHash() {
        try {
            // Decodes with the platform default charset; the hash is the text between the last '/'
            // and the last '"', so a value decoding to ...texture/abc123"}}} gives abc123.
            String decoded = new String(java.util.Base64.getDecoder().decode(skinValue));
            int start = decoded.lastIndexOf('/') + 1;
            int end = decoded.lastIndexOf('"');
            // start > 0 confirms a '/' was found, since lastIndexOf returns -1 and start becomes
            // 0; otherwise, or for invalid Base64, null is returned.
            if (start > 0 && end > start) {
                return decoded.substring(start, end);
            }
        } catch (IllegalArgumentException e) {
            // Not a valid Base64 string
        }
        return null;
    }

    @Override
    public String toString() {
        return "IdentitySkin{" +
                "textureHash='" + getTextureHash() + '\'' +
                ", fetchedAt=" + fetchedAt +
                '}';
    }
}
