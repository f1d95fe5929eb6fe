package com.pelravo.identitymimic.skin;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.util.AsyncTask;

import java.util.Optional;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Resolves the best available skin source for a given target by name.
 *
 * Priority order:
 *   1. Online player  — read the live skin property directly from their profile.
 *   2. Skin cache     — return cached entry if still within TTL.
 *   3. Mojang API     — fetch from Mojang (async, cached on success).
 */
public final class SkinResolver {

    private final IdentityMimic plugin;
    private final SkinCache     cache;
    private final MojangSkinFetcher fetcher;

    public SkinResolver(IdentityMimic plugin, SkinCache cache) {
        this.plugin  = plugin;
        this.cache   = cache;
        // The fetcher logs through the plugin's logger. The core manager is still being built
        // here, so the two API URLs come from the plugin's own config.yml.
        this.fetcher = new MojangSkinFetcher(plugin.getLogger(),
            plugin.getConfig().getString("api.profile-url", "https://api.mojang.com/users/profiles/minecraft/"),
            plugin.getConfig().getString("api.session-url", "https://sessionserver.mojang.com/session/minecraft/profile/"));
    }

    // =========================================================================
    // Primary resolution
    // =========================================================================

    /**
     * Reads the skin data of an online player from their profile and caches it.
     * Does no network I/O.
     *
     * @param player the online player
     * @return resolved SkinData, or empty if unavailable
     */
    public Optional<SkinData> fromOnlinePlayer(Player player) {
        try {
            PlayerProfile profile = player.getPlayerProfile();

            // Only the first "textures" property is tried. If its value is blank, the SkinData
            // constructor throws, the catch below logs it, and the result is empty.
            for (ProfileProperty prop : profile.getProperties()) {
                if ("textures".equals(prop.getName())) {
                    SkinData data = new SkinData(
                        prop.getValue(),
                        prop.getSignature(),
                        player.getUniqueId().toString().replace("-", "")
                    );
                    // Store in cache for later off-line usage
                    cache.put(player.getName(), data);
                    return Optional.of(data);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning(
                "[SkinResolver] Failed to read skin from online player '"
                + player.getName() + "': " + e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Checks the cache for a fresh entry matching the given name.
     *
     * @param name the target player name
     * @return cached SkinData if fresh, empty otherwise
     */
    public Optional<SkinData> fromCache(String name) {
        return cache.get(name);
    }

    /**
     * Fetches skin data from the Mojang API.
     * MUST be called from an async context (network I/O inside).
     * The result is automatically stored in the cache.
     *
     * @param name the target player name
     * @return resolved SkinData, or empty on failure
     */
    public Optional<SkinData> fromMojangAPI(String name) {
        // Blocks on two HTTP requests.
        Optional<SkinData> result = fetcher.fetchSkin(name);
        result.ifPresent(data -> {
            cache.put(name, data);
            plugin.getLogger().info(
                "[SkinResolver] Fetched + cached skin for offline player: " + name);
        });
        return result;
    }

    // =========================================================================
    // Async full-pipeline resolution
    // =========================================================================

    /**
     * Full resolution pipeline:
     *   online player → cache → Mojang API
     *
     * Online and cache hits call back directly on the caller's thread; Mojang API
     * results are delivered on the Bukkit main thread.
     *
     * @param name     the target player name
     * @param callback receives the resolved SkinData (or empty)
     */
    public void resolve(String name, Consumer<Optional<SkinData>> callback) {

        // 1. Online check — instant, no scheduling needed
        Player online = Bukkit.getPlayerExact(name);
        // An online player always takes priority. If their profile yields nothing, the callback
        // gets empty and neither the cache nor the API is tried.
        if (online != null) {
            callback.accept(fromOnlinePlayer(online));
            return;
        }

        // 2. Cache check — synchronous, fast
        Optional<SkinData> cached = fromCache(name);
        // A cache hit is never refreshed, so a changed skin is picked up only after the 24-hour
        // TTL runs out.
        if (cached.isPresent()) {
            // Cache hit — still inside whatever thread the caller used, call back directly
            callback.accept(cached);
            return;
        }

        // 3. Mojang API — async, then sync back to main thread
        AsyncTask.runAsync(plugin, () -> {
            // cache.put, and with it the legacy-cache bridge, runs on this async thread.
            Optional<SkinData> apiResult = fromMojangAPI(name);

            // Return to main thread for the callback
            AsyncTask.runSync(plugin, () -> callback.accept(apiResult));
        });
    }

    /**
     * Caches the current skin of an online player when they join the server.
     * Call this from PlayerJoinEvent so future disguises can work even if they log off.
     *
     * @param player the player who just joined
     */
    public void cacheOnJoin(Player player) {
        // The return value is discarded. Caching is the only effect.
        fromOnlinePlayer(player); // silently caches as a side-effect
    }

    // =========================================================================
    // Accessors
    // =========================================================================

    public SkinCache getCache()   { return cache; }
    public MojangSkinFetcher getFetcher() { return fetcher; }
}
