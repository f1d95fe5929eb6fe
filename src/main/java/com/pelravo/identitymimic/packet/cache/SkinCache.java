package com.pelravo.identitymimic.packet.cache;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.folialib.wrapper.task.WrappedTask;
import com.pelravo.identitymimic.identity.IdentitySkin;
import com.pelravo.identitymimic.skin.SkinData;
import com.pelravo.identitymimic.util.AsyncTask;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * SkinCache — skin data cache for disguise packet construction.
 *
 * Builds GameProfiles with SKIN textures for fake player entities without
 * hammering the Mojang API. A fetch is queued only when a name has no cache
 * entry (and no usable fallback) or its cached entry has expired.
 *
 * DESIGN:
 *   - Pushes cached skins into the SkinResolver cache as well
 *   - Async fetch queue with rate limiting
 *   - Default texture fallback for when no skin is available yet
 */
public class SkinCache {

    private final IdentityMimic plugin;
    private final Map<String, CachedSkin> cache = new ConcurrentHashMap<>();
    private final Queue<String> fetchQueue = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean rateLimited = new AtomicBoolean(false);

    // Volatile — set by async fetch loop, read/written across threads
    private volatile long rateLimitExpiresAt = 0L;
    private long cacheTTLMs = 300_000L;            // 5 minutes default
    private static final long EXTENDED_TTL_MS = 600_000L;   // 10 min under rate limit
    private static final long RATE_LIMIT_BACKOFF_MS = 60_000L; // 60s backoff on 429
    private static final int API_TIMEOUT_MS = 10_000;        // 10s timeout per request

    // Default texture, used as absolute last resort (no signature)
    private static final String STEVE_TEXTURE_VALUE = "ewogICJ0aW1lc3RhbXAiIDogMTYyMTQ0NjA5NjQxNywKICAicHJvZmlsZUlkIiA6ICJlYzU2MTUzOGYzZmQ0NjFkYWZmNTA4NmIyMjE1NGJjZSIsCiAgInByb2ZpbGVOYW1lIiA6ICJBbGV4IiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzFhNGFmNzE4NDU1ZDRhYWI1MjhlN2E2MWY4NmZhMjVlNmEzNjlkMTc2OGRjYjEzZjdkZjMxOWE3MTNlYjgxMGIiCiAgICB9CiAgfQp9";
    private static final String STEVE_SIGNATURE = "";

    private WrappedTask cleanupTask;
    private WrappedTask fetchTask;

    public SkinCache(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    /**
     * Initialize cache settings and schedule background tasks.
     */
    public void initialize() {
        int ttlSeconds = plugin.getConfigManager().getMainConfig().getInt("api.skin-cache-ttl-seconds", 300);
        // The long multiply keeps large values from overflowing, e.g. 300 becomes 300_000. A TTL
        // of 0 makes entries expire after 1ms.
        this.cacheTTLMs = ttlSeconds * 1000L;

        // Cleanup every 5 minutes (6000 ticks)
        cleanupTask = AsyncTask.runSyncRepeating(plugin, this::flushExpired, 6000L, 6000L);

        // Fetch worker: process queue every 1 second (20 ticks), max 2 fetches per cycle
        fetchTask = AsyncTask.runAsyncRepeating(plugin, this::processFetchQueue, 20L, 20L);

        plugin.getLogger().info("§a✓ SkinCache initialized (TTL: " + ttlSeconds + "s)");
    }

    /**
     * Cleanup cache on plugin disable.
     */
    public void shutdown() {
        // Cancel background tasks
        if (cleanupTask != null) cleanupTask.cancel();
        // Cancelling before clearing stops the scheduled runs, so they do not refill the map and
        // queue after the wipe.
        if (fetchTask != null) fetchTask.cancel();
        
        // Wipe cache and queue
        cache.clear();
        fetchQueue.clear();
    }

    /**
     * Get skin for a player name. If cached, return the cached data (queueing a
     * refresh when expired). If not cached, cache and return the given fallback,
     * or queue an async fetch and return the default skin.
     *
     * DOES NOT make blocking API calls.
     *
     * @param playerName The Minecraft player name to get a skin for
     * @param fallback   The identity's stored skin, may be null
     * @return           The skin to use; null while a cached entry holds no texture
     */
    public IdentitySkin getOrFetch(String playerName, IdentitySkin fallback) {
        // Cache keys are lowercase, so lookups ignore case. fetchQueue and CachedSkin keep the
        // original spelling.
        String key = playerName.toLowerCase();
        CachedSkin cached = cache.get(key);

        if (cached != null) {
            if (!cached.isExpired()) {
                return cached.toIdentitySkin();
            }
            // Expired — queue background refresh but return expired data for now
            queueFetch(playerName);
            // The PENDING entry queueFetch puts keeps this texture, so later calls get it too
            // until the fetch finishes, and a failed fetch keeps it as well.
            return cached.toIdentitySkin();
        }

        // No cache entry — if we have a fallback skin, cache it and return
        if (fallback != null && fallback.getSkinValue() != null
                && !fallback.getSkinValue().equals("default-value")) {
            // Caching the fallback means no Mojang fetch happens for this name until the entry
            // expires.
            cacheSkin(playerName, fallback);
            return fallback;
        }

        // Queue async fetch and return Steve for now
        queueFetch(playerName);
        return getSteveSkin();
    }

    /**
     * Manually cache a skin.
     *
     * @param playerName The player name key
     * @param skin       The skin to cache
     */
    public void cacheSkin(String playerName, IdentitySkin skin) {
        if (skin == null || skin.getSkinValue() == null) return;
        String key = playerName.toLowerCase();
        CachedSkin existing = cache.get(key);
        // Only the texture value is compared. A matching value keeps the old fetchedAt and skips
        // the SkinResolver push, even if the signature differs.
        if (existing != null && skin.getSkinValue().equals(existing.textureValue)) {
            return; // No change, do not churn the map
        }
        cache.put(key, new CachedSkin(
                playerName,
                skin.getSkinValue(),
                skin.getSkinSignature(),
                System.currentTimeMillis(),
                cacheTTLMs,
                FetchStatus.SUCCESS
        ));
        
        // Also push into the SkinResolver cache
        if (plugin.getIdentityManager() != null && plugin.getIdentityManager().getSkinResolver() != null) {
            if (plugin.getIdentityManager().getSkinResolver().getCache() != null) {
                // The resolver entry is keyed by the original-case name, not the lowercase key.
                SkinData resolverData = new SkinData(skin.getSkinValue(), skin.getSkinSignature(), "");
                plugin.getIdentityManager().getSkinResolver().getCache().put(playerName, resolverData);
            }
        }
    }

    /**
     * Invalidate a specific entry.
     */
    public void invalidate(String playerName) {
        cache.remove(playerName.toLowerCase());
    }

    /**
     * Fully flush all expired entries. Called periodically.
     */
    public void flushExpired() {
        // Expired PENDING, FAILED and NOT_FOUND markers are removed as well, which lets those
        // names be fetched again.
        cache.entrySet().removeIf(entry -> entry.getValue().isExpired());

        // Reset rate limit flag if backoff expired
        if (rateLimited.get() && System.currentTimeMillis() > rateLimitExpiresAt) {
            rateLimited.set(false);
        }
    }

    /**
     * Get the default fallback skin.
     */
    public IdentitySkin getSteveSkin() {
        return new IdentitySkin(STEVE_TEXTURE_VALUE, STEVE_SIGNATURE);
    }

    // ─── Fetch Queue ─────────────────────────────────────────────────────────

    private void queueFetch(String playerName) {
        String key = playerName.toLowerCase();
        // Don't queue if already pending
        CachedSkin existing = cache.get(key);
        // Duplicate suppression lasts only while the PENDING entry stays in the map. Once
        // flushExpired drops it, the name can be queued again even if it is still waiting in
        // fetchQueue.
        if (existing != null && existing.status == FetchStatus.PENDING) return;

        // Mark as pending, keeping an expired entry's texture while the refresh runs
        cache.put(key, new CachedSkin(playerName, existing != null ? existing.textureValue : null,
                existing != null ? existing.textureSignature : null,
                System.currentTimeMillis(), cacheTTLMs, FetchStatus.PENDING));
        fetchQueue.offer(playerName);
    }

    private void processFetchQueue() {
        if (fetchQueue.isEmpty()) return;

        // Check rate limit
        if (rateLimited.get() && System.currentTimeMillis() < rateLimitExpiresAt) {
            return; // Still in backoff window
        }

        // Process up to 2 fetches per cycle to avoid hammering the API
        int fetchCount = 0;
        // At most 2 names per 20-tick cycle, and each name costs two HTTP calls with 10s timeouts,
        // so a slow cycle can run far longer than one second.
        while (!fetchQueue.isEmpty() && fetchCount < 2) {
            String playerName = fetchQueue.poll();
            // poll can still return null if shutdown cleared the queue after the isEmpty check.
            if (playerName == null) break;

            fetchSkinFromMojang(playerName);
            fetchCount++;

            // Small delay between fetches
            try { Thread.sleep(200); } catch (InterruptedException ignored) {}
        }
    }

    /**
     * Fetch skin data from Mojang API asynchronously.
     *
     * Two-step process:
     * 1. GET /users/profiles/minecraft/{name} → UUID
     * 2. GET /session/minecraft/profile/{uuid}?unsigned=false → textures
     */
    private void fetchSkinFromMojang(String playerName) {
        try {
            // Step 1: UUID lookup
            String uuid = fetchUUIDFromName(playerName);
            // A null here follows a 404 or a non-object body, recorded as NOT_FOUND for
            // EXTENDED_TTL_MS (10 minutes). A 429 or any other status throws and ends as FAILED.
            if (uuid == null) {
                markNotFound(playerName);
                return;
            }

            // Step 2: Profile + textures
            String[] skinData = fetchProfileFromUUID(uuid);
            // A null here covers a 429, a non-200 status, or a profile with no "textures"
            // property. All of these become FAILED with a 60s TTL.
            if (skinData == null) {
                markFailed(playerName);
                return;
            }

            String textureValue = skinData[0];
            String textureSignature = skinData[1];

            // Store the fetched skin
            cache.put(playerName.toLowerCase(), new CachedSkin(
                    playerName, textureValue, textureSignature,
                    System.currentTimeMillis(), cacheTTLMs, FetchStatus.SUCCESS
            ));

            // Update identities and active disguises on the main thread
            Bukkit.getScheduler().runTask(plugin, () -> {
                IdentitySkin fetchedSkin = new IdentitySkin(textureValue, textureSignature);
                
                // 1. Update Identity
                plugin.getIdentityManager().getIdentities().stream()
                    .filter(id -> id.getOriginalPlayerName().equalsIgnoreCase(playerName))
                    .forEach(id -> {
                        id.setSkin(fetchedSkin);
                        // Persist the updated identity
                        plugin.getCoreManager().getDatabaseManager().saveIdentityAsync(id);
                    });

                // 2. Re-apply disguises using this name
                for (Player disguised : Bukkit.getOnlinePlayers()) {
                    plugin.getDisguiseManager().getSession(disguised.getUniqueId())
                        .ifPresent(session -> {
                            if (session.getDisguisedName().equalsIgnoreCase(playerName)) {
                                plugin.getDisguiseManager().getPacketManager().applyDisguise(session, disguised);
                            }
                        });
                }
            });

            if (plugin.getConfigManager().isDebugMode()) {
                plugin.getLogger().info("[SKIN] Fetched skin for " + playerName);
            }

        } catch (Exception e) {
            markFailed(playerName);
            if (plugin.getConfigManager().isDebugMode()) {
                plugin.getLogger().warning("[SKIN] Failed to fetch skin for " + playerName
                        + ": " + e.getMessage());
            }
        }
    }

    private String fetchUUIDFromName(String playerName) throws Exception {
        URL url = new URL(plugin.getConfigManager().getMainConfig().getString("api.profile-url", "https://api.mojang.com/users/profiles/minecraft/") + playerName);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(API_TIMEOUT_MS);
        conn.setReadTimeout(API_TIMEOUT_MS);
        conn.setRequestMethod("GET");

        int responseCode = conn.getResponseCode();
        // A response without a body to read is not read at all, so its connection is closed here.
        if (responseCode != 200) conn.disconnect();
        if (responseCode == 429) {
            onRateLimited();
            throw new java.io.IOException("HTTP 429");
        }
        if (responseCode == 404) {
            return null; // Player doesn't exist
        }
        if (responseCode != 200) {
            throw new java.io.IOException("HTTP " + responseCode);
        }

        try (InputStreamReader reader = new InputStreamReader(conn.getInputStream())) {
            JsonElement element = JsonParser.parseReader(reader);
            if (!element.isJsonObject()) return null;
            return element.getAsJsonObject().get("id").getAsString();
        }
    }

    private String[] fetchProfileFromUUID(String uuid) throws Exception {
        URL url = new URL(plugin.getConfigManager().getMainConfig().getString("api.session-url", "https://sessionserver.mojang.com/session/minecraft/profile/") + uuid + "?unsigned=false");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(API_TIMEOUT_MS);
        conn.setReadTimeout(API_TIMEOUT_MS);
        conn.setRequestMethod("GET");

        int responseCode = conn.getResponseCode();
        if (responseCode != 200) conn.disconnect();
        if (responseCode == 429) {
            onRateLimited();
            return null;
        }
        if (responseCode != 200) {
            return null;
        }

        try (InputStreamReader reader = new InputStreamReader(conn.getInputStream())) {
            JsonObject profile = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray properties = profile.getAsJsonArray("properties");

            for (JsonElement prop : properties) {
                JsonObject propObj = prop.getAsJsonObject();
                if ("textures".equals(propObj.get("name").getAsString())) {
                    String value = propObj.get("value").getAsString();
                    String signature = propObj.has("signature")
                            ? propObj.get("signature").getAsString() : "";
                    return new String[]{ value, signature };
                }
            }
        }

        return null;
    }

    private void onRateLimited() {
        rateLimited.set(true);
        // The flag is set before the deadline. For the brief moment in between, readers compare
        // against the old deadline and may not wait.
        rateLimitExpiresAt = System.currentTimeMillis() + RATE_LIMIT_BACKOFF_MS;

        // Extend TTL on all existing entries
        for (CachedSkin skin : cache.values()) {
            // extendTTL only raises a TTL. A FAILED entry's 60_000 becomes 600_000, and PENDING
            // and NOT_FOUND entries are stretched the same way, so retries are pushed out too.
            skin.extendTTL(EXTENDED_TTL_MS);
        }

        plugin.getLogger().warning("[SKIN] Rate limited by Mojang API — backing off for "
                + (RATE_LIMIT_BACKOFF_MS / 1000) + "s");
    }

    private void markNotFound(String playerName) {
        cache.put(playerName.toLowerCase(), new CachedSkin(
                playerName, null, null,
                System.currentTimeMillis(), EXTENDED_TTL_MS, FetchStatus.NOT_FOUND
        ));
    }

    private void markFailed(String playerName) {
        // Short TTL for failed fetches so we retry sooner. A texture held from before is kept.
        CachedSkin existing = cache.get(playerName.toLowerCase());
        cache.put(playerName.toLowerCase(), new CachedSkin(
                playerName, existing != null ? existing.textureValue : null,
                existing != null ? existing.textureSignature : null,
                System.currentTimeMillis(), RATE_LIMIT_BACKOFF_MS, FetchStatus.FAILED
        ));
    }

    /**
     * Get the current cache size for diagnostics.
     */
    public int getCacheSize() { return cache.size(); }

    /**
     * Get the fetch queue size for diagnostics.
     */
    public int getQueueSize() { return fetchQueue.size(); }

    public boolean isRateLimited() { return rateLimited.get(); }

    // ─── Internal Type ───────────────────────────────────────────────────────

    private enum FetchStatus { SUCCESS, FAILED, PENDING, NOT_FOUND }

    private static class CachedSkin {
        final String playerName;
        final String textureValue; // Base64 encoded texture properties
        final String textureSignature;
        final long fetchedAt;
        long ttlMs;
        final FetchStatus status;

        CachedSkin(String playerName, String textureValue, String textureSignature,
                   long fetchedAt, long ttlMs, FetchStatus status) {
            this.playerName = playerName;
            this.textureValue = textureValue;
            this.textureSignature = textureSignature;
            this.fetchedAt = fetchedAt;
            this.ttlMs = ttlMs;
            this.status = status;
        }

        boolean isExpired() {
            // Expiry is strictly after ttlMs. With fetchedAt 1_000 and ttlMs 300_000, the entry is
            // expired only once now exceeds 301_000.
            return (System.currentTimeMillis() - fetchedAt) > ttlMs;
        }

        void extendTTL(long newTTL) {
            this.ttlMs = Math.max(this.ttlMs, newTTL);
        }

        IdentitySkin toIdentitySkin() {
            // NOT_FOUND entries hold no texture, nor do PENDING and FAILED ones unless they
            // replaced an entry that had one; getOrFetch returns null for those without.
            if (textureValue == null) return null;
            return new IdentitySkin(
                    textureValue,
                    textureSignature != null ? textureSignature : ""
            );
        }
    }
}
