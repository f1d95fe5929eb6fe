package com.pelravo.identitymimic.skin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Fetches a player's skin texture data from the Mojang API.
 *
 * Resolution flow:
 *   1. Username  →  UUID   via /users/profiles/minecraft/{username}
 *   2. UUID      →  Profile via /session/minecraft/profile/{uuid}?unsigned=false
 *   3. The profile's 'textures' property value     = base64 texture blob
 *   4. The profile's 'textures' property signature = base64 signature
 *
 * The returned SkinData is cached by SkinCache for 24 hours.
 * Callers should always invoke this off the main thread (network I/O).
 */
public final class MojangSkinFetcher {

    // ---- Mojang API endpoints (config.yml api.profile-url / api.session-url) --
    private final String usernameUrl;

    private final String profileUrl;

    /**
     * Used for both connect and read, so one request can block for about 10 s, and the two-request
     * chain in fetchSkin for about 20 s.
     */
    private static final int TIMEOUT_MS = 5_000;

    private final Logger log;

    public MojangSkinFetcher(Logger log, String usernameUrl, String profileUrl) {
        this.log = log;
        this.usernameUrl = usernameUrl;
        this.profileUrl = profileUrl;
    }

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * Synchronously fetches skin data for the given Minecraft username.
     *
     * @param username the in-game username
     * @return the resolved SkinData, or empty if the username is unknown / cracked
     */
    public Optional<SkinData> fetchSkin(String username) {
        // Any failure (network, a body that is not a JSON object, a field of the wrong type) ends
        // up here as an empty result, so callers never see an exception from this method.
        try {
            String uuid = resolveUUID(username);
            if (uuid == null) {
                log.warning("[SkinFetcher] Could not resolve UUID for: " + username
                    + " (player may not have a Mojang account)");
                return Optional.empty();
            }

            return fetchProfileSkin(uuid);

        } catch (Exception e) {
            log.warning("[SkinFetcher] Unexpected error fetching skin for '"
                + username + "': " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Callback variant — fetches skin data synchronously and passes the result to the
     * callback on the calling thread.  NOT scheduled to the main thread; callers must
     * handle that themselves if they need to do game work.
     */
    public void fetchSkin(String username, Consumer<Optional<SkinData>> callback) {
        // The blocking fetch runs on the calling thread before the callback fires, so this variant
        // blocks exactly as long as the synchronous one.
        callback.accept(fetchSkin(username));
    }

    // =========================================================================
    // Internal HTTP
    // =========================================================================

    /**
     * Step 1: resolve a username to a raw 32-hex UUID (no dashes).
     * Returns null if the username is not found or the player has a cracked account.
     */
    private String resolveUUID(String username) throws IOException {
        HttpURLConnection conn = openGet(usernameUrl + username);
        int status = conn.getResponseCode();
        // A response without a body to read is not read at all, so its connection is closed here.
        if (status != HttpURLConnection.HTTP_OK) conn.disconnect();

        // 204 and 404 both mean the name is unknown and are not logged. Any other non-200 code is
        // logged but gives the same null result.
        if (status == HttpURLConnection.HTTP_NO_CONTENT || status == HttpURLConnection.HTTP_NOT_FOUND) {
            return null; // unknown / cracked username
        }
        if (status != HttpURLConnection.HTTP_OK) {
            log.warning("[SkinFetcher] Username lookup returned HTTP " + status
                + " for: " + username);
            return null;
        }

        JsonObject json = readJson(conn);
        // A 200 body without an "id" field also yields null, which fetchSkin reports as an
        // unresolved name.
        return json.has("id") ? json.get("id").getAsString() : null;
    }

    /**
     * Step 2: fetch the full profile which contains the texture property.
     */
    private Optional<SkinData> fetchProfileSkin(String uuid) throws IOException {
        // The uuid is used exactly as the lookup returned it, without dashes. "unsigned=false"
        // asks the session server to include each property's signature.
        HttpURLConnection conn = openGet(profileUrl + uuid + "?unsigned=false");
        int status = conn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) conn.disconnect();

        if (status != HttpURLConnection.HTTP_OK) {
            log.warning("[SkinFetcher] Profile lookup returned HTTP " + status
                + " for UUID: " + uuid);
            return Optional.empty();
        }

        JsonObject json = readJson(conn);
        // Null when the key is absent, and the next check turns that into an empty result.
        JsonArray properties = json.getAsJsonArray("properties");

        if (properties == null || properties.isEmpty()) {
            log.warning("[SkinFetcher] Profile for UUID " + uuid
                + " has no properties (offline/cracked account?)");
            return Optional.empty();
        }

        // Find the 'textures' property
        for (int i = 0; i < properties.size(); i++) {
            JsonObject prop = properties.get(i).getAsJsonObject();
            // A property without a name becomes "" and can never match "textures".
            String name = prop.has("name") ? prop.get("name").getAsString() : "";

            if ("textures".equals(name)) {
                String value      = prop.has("value")     ? prop.get("value").getAsString()     : null;
                String signature  = prop.has("signature") ? prop.get("signature").getAsString() : null;

                // A blank value is skipped rather than passed on, because SkinData throws on a
                // blank texture. The loop then keeps looking for another "textures" entry.
                if (value == null || value.isBlank()) {
                    continue;
                }

                return Optional.of(new SkinData(value, signature, uuid));
            }
        }

        log.warning("[SkinFetcher] No 'textures' property found in profile for UUID: " + uuid);
        return Optional.empty();
    }

    // -------------------------------------------------------------------------
    // Low-level HTTP helpers
    // -------------------------------------------------------------------------

    private HttpURLConnection openGet(String urlString) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setRequestProperty("Accept", "application/json");
        return conn;
    }

    /**
     * getInputStream throws on error statuses, so callers reach this only after checking for 200.
     */
    private JsonObject readJson(HttpURLConnection conn) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(
                conn.getInputStream(), StandardCharsets.UTF_8)) {
            // Throws if the body is not a JSON object. fetchSkin catches that.
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
