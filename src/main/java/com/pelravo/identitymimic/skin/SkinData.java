package com.pelravo.identitymimic.skin;

/**
 * Immutable container for a resolved Mojang skin blob.
 *
 * Texture:   base64-encoded JSON describing the skin URL(s).
 * Signature: Mojang's signature of the texture value (may be null).
 * UUID:      the source player's UUID (without dashes).
 * FetchedAt: ms-epoch of when this data was created — skins expire after 24 hours.
 */
public final class SkinData {

    /** 24-hour TTL in milliseconds. */
    public static final long CACHE_TTL_MS = 24L * 60 * 60 * 1000;

    private final String texture;       // Base64 JSON for packet application
    private final String signature;     // Mojang signature of the texture
    private final String uuid;          // Source player UUID (no dashes)
    /**
     * Age counts from when this object was built, not from when the texture was issued. Every
     * fresh read of an online player restarts the clock.
     */
    private final long   fetchedAt;     // System.currentTimeMillis() at creation time

    public SkinData(String texture, String signature, String uuid) {
        // Callers must filter out blank values first. The fetcher does, and the online-player path
        // relies on this throw being caught.
        if (texture == null || texture.isBlank()) {
            throw new IllegalArgumentException("texture must not be null/blank");
        }
        this.texture   = texture;
        this.signature = signature; // null is acceptable (unsigned skins)
        this.uuid      = uuid;
        this.fetchedAt = System.currentTimeMillis();
    }

    // -------------------------------------------------------------------------
    // Getters
    // -------------------------------------------------------------------------

    public String getTexture()   { return texture; }
    public String getSignature() { return signature; }
    public long   getFetchedAt() { return fetchedAt; }
    public String getUuid()      { return uuid; }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    /**
     * Returns true if this data was fetched less than CACHE_TTL_MS ago.
     */
    public boolean isFresh() {
        // TTL is 86,400,000 ms and the comparison is strict, so an entry exactly 24 h old is
        // already stale.
        return System.currentTimeMillis() - fetchedAt < CACHE_TTL_MS;
    }

    /**
     * Returns true if a Mojang signature is present.
     */
    public boolean isSigned() {
        return signature != null && !signature.isBlank();
    }

    @Override
    public String toString() {
        // Texture, signature and uuid are left out, so only metadata appears in logs.
        return "SkinData{fetchedAt=" + fetchedAt
            + ", signed=" + isSigned()
            + ", fresh=" + isFresh() + "}";
    }
}
