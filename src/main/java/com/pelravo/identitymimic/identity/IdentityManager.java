/*
 * Keeps the in-memory registry of seized identities and the identity definitions read from
 * identities.yml, and builds new identities from them. loadDefinitions fills a definition map
 * keyed by lower-cased id. createIdentity and createIdentityFromDefinition copy a definition's
 * abilities, triggers, duration and decay onto a new Identity. They then record it in
 * identityCache and in the per-owner playerIdentities index before handing it to the database
 * manager to save. The two asynchronous creation methods run inside SkinResolver callbacks, and
 * loading reuses objects already held by vaults so each id has one Identity.
 */
package com.pelravo.identitymimic.identity;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.skin.SkinData;
import com.pelravo.identitymimic.skin.SkinResolver;
import com.pelravo.identitymimic.util.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class IdentityManager {

    private final IdentityMimic plugin;
    /**
     * Every known Identity by its id; getIdentity, getIdentities, applyGlobalDecay and saveAll all
     * work from these values.
     */
    private final Map<UUID, Identity> identityCache;
    /**
     * Owner UUID to the ids of that owner's identities, held in concurrent key sets;
     * getPlayerIdentities drops any id that identityCache no longer holds.
     */
    private final Map<UUID, Set<UUID>> playerIdentities;
    // Legacy in-memory skin cache
    private final Map<UUID, IdentitySkin> skinCache;
    // Skin resolver with its own cache
    private final SkinResolver skinResolver;
    /**
     * A plain HashMap filled only by loadDefinitions and keyed by lower-cased id.
     */
    private final Map<String, IdentityDefinition> identityDefinitions; // Loaded from yml

    public IdentityManager(IdentityMimic plugin) {
        this.plugin = plugin;
        this.identityCache = new ConcurrentHashMap<>();
        this.playerIdentities = new ConcurrentHashMap<>();
        this.skinCache = new ConcurrentHashMap<>();
        // The resolver gets its own SkinCache instance, which clearCache empties through
        // getCache().
        this.skinResolver = new SkinResolver(plugin, new com.pelravo.identitymimic.skin.SkinCache(plugin));
        this.identityDefinitions = new HashMap<>();
    }

    /**
     * Load all identity definitions from identities.yml.
     */
    public void loadDefinitions() {
        // A missing file is first copied from the plugin's bundled resource without overwriting,
        // so a fresh install starts from the shipped definitions.
        File file = new File(plugin.getDataFolder(), "identities.yml");
        if (!file.exists())
            plugin.saveResource("identities.yml", false);
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);

        // Cleared before parsing so a reload replaces the old set; if the section is missing the
        // method returns with no definitions at all.
        identityDefinitions.clear();
        ConfigurationSection section = config.getConfigurationSection("identities");
        if (section == null) {
            plugin.getLogger().warning("No 'identities' section found in identities.yml!");
            return;
        }

        int count = 0;
        int errors = 0;
        // Each entry is parsed in its own try block, so one malformed definition is logged and
        // counted as a failure while the rest still load.
        for (String id : section.getKeys(false)) {
            try {
                ConfigurationSection s = section.getConfigurationSection(id);
                if (s == null)
                    continue;

                // Parse trigger map — each trigger is either a list of action maps or a string shorthand
                Map<String, List<Map<String, Object>>> triggers = new HashMap<>();
                ConfigurationSection triggerSection = s.getConfigurationSection("triggers");
                if (triggerSection != null) {
                    for (String tKey : triggerSection.getKeys(false)) {
                        List<Map<String, Object>> actions = new ArrayList<>();
                        if (triggerSection.isList(tKey)) {
                            // Each action map's keys are turned into strings, so later lookups use
                            // plain String keys however YAML typed them.
                            for (Map<?, ?> raw : triggerSection.getMapList(tKey)) {
                                Map<String, Object> actionMap = new HashMap<>();
                                raw.forEach((key, val) -> actionMap.put(String.valueOf(key), val));
                                actions.add(actionMap);
                            }
                        } else if (triggerSection.isString(tKey)) {
                            // Simple string shorthand for common actions
                            String raw = triggerSection.getString(tKey);
                            Map<String, Object> actionMap = new HashMap<>();
                            if (raw != null && raw.contains(":")) {
                                // Splits at the first colon only, so "SEND_MESSAGE:Hi: there"
                                // yields action SEND_MESSAGE and message "Hi: there"; the stored
                                // action keeps its original case and only the comparison below is
                                // upper-cased.
                                String[] parts = raw.split(":", 2);
                                actionMap.put("action", parts[0]);
                                String action = parts[0].toUpperCase();
                                // An action outside these five names keeps just its action entry,
                                // and the text after the colon is dropped.
                                if (action.equals("SEND_MESSAGE") || action.equals("BROADCAST") ||
                                        action.equals("FAKE_CHAT")) {
                                    actionMap.put("message", parts[1]);
                                } else if (action.equals("PLAY_SOUND")) {
                                    actionMap.put("sound", parts[1]);
                                } else if (action.equals("EXECUTE_COMMAND")) {
                                    actionMap.put("command", parts[1]);
                                }
                            } else {
                                actionMap.put("action", raw);
                            }
                            actions.add(actionMap);
                        }
                        // A trigger value that is neither a list nor a string is still stored,
                        // with an empty action list.
                        triggers.put(tKey, actions);
                    }
                }

                String displayName = com.pelravo.identitymimic.util.ConfigValidator.validateString(plugin, s,
                        "display_name", id);
                String skinTarget = com.pelravo.identitymimic.util.ConfigValidator.validateString(plugin, s,
                        "skin_target", id);
                // Duration is in seconds, defaulting to 3600 and bounded from 0 to
                // Integer.MAX_VALUE here; 0 later means no expiry time is set.
                int duration = com.pelravo.identitymimic.util.ConfigValidator.validateInt(plugin, s, "duration",
                        3600, 0, Integer.MAX_VALUE);
                double stabilityDecay = com.pelravo.identitymimic.util.ConfigValidator.validateDouble(plugin, s,
                        "stability_decay", 1.0, 0.0, 10.0);
                List<String> abilities = com.pelravo.identitymimic.util.ConfigValidator.validateStringList(plugin, s,
                        "abilities");
                String description = s.getString("description", "");

                IdentityDefinition def = new IdentityDefinition(
                        id, displayName, skinTarget, duration, stabilityDecay,
                        abilities, triggers, description
                );
                // Lower-casing with Locale.ROOT makes lookups case-insensitive; two ids differing
                // only in case collide, the later replacing the earlier while both are counted.
                identityDefinitions.put(id.toLowerCase(Locale.ROOT), def);
                count++;
            } catch (Exception e) {
                plugin.getLogger().severe("CRITICAL error loading identity definition '" + id + "': " + e.getMessage());
                errors++;
            }
        }
        if (errors > 0) {
            plugin.getLogger().warning("Loaded " + count + " identity definitions with " + errors + " failures.");
        } else {
            plugin.getLogger().info("Successfully loaded " + count + " identity definitions.");
        }
    }

    /**
     * Get a definition by its ID (case-insensitive).
     */
    public Optional<IdentityDefinition> getDefinition(String id) {
        if (id == null)
            return Optional.empty();
        // Same key normalisation as loadDefinitions, so "Foo" and "FOO" find the same definition.
        return Optional.ofNullable(identityDefinitions.get(id.toLowerCase(Locale.ROOT)));
    }

    /**
     * Hands the player to the resolver's join caching and also records the profile skin in
     * skinCache, unless its value is the literal "default-value".
     */
    public void cacheSkin(Player player) {
        // Let the resolver cache the joining player's skin
        skinResolver.cacheOnJoin(player);
        // Also keep the legacy in-memory map up to date
        IdentitySkin skin = IdentitySkin.fromPlayer(player);
        if (!skin.getSkinValue().equals("default-value")) {
            skinCache.put(player.getUniqueId(), skin);
        }
    }

    /**
     * Prefers the skin captured by cacheSkin; otherwise reads the player's current profile on each
     * call without storing it.
     */
    public IdentitySkin getSkin(Player player) {
        IdentitySkin cached = skinCache.get(player.getUniqueId());
        if (cached != null)
            return cached;
        return IdentitySkin.fromPlayer(player);
    }

    /**
     * Builds an identity, applies a matching definition or tier defaults, registers it under
     * killerUUID, queues a save and awards the killer XP. killerUUID must be non-null, since
     * ConcurrentHashMap.computeIfAbsent rejects null keys.
     */
    public Identity createIdentity(UUID originalPlayerUUID, String originalPlayerName,
            IdentitySkin skin, IdentityTier tier, UUID killerUUID) {

        Identity identity = new Identity(originalPlayerUUID, originalPlayerName, skin, tier, killerUUID);

        // Try to find a definition by EITHER the player name (case-insensitive) OR the
        // display name (e.g. "Monarch Kael")
        Optional<IdentityDefinition> def = Optional
                .ofNullable(identityDefinitions.get(originalPlayerName.toLowerCase(Locale.ROOT)));
        // The stream fallback matches display name or id ignoring case; with several matches,
        // HashMap iteration order decides which one is picked.
        if (def.isEmpty()) {
            // Search by display name if direct ID lookup failed
            def = identityDefinitions.values().stream()
                    .filter(d -> d.displayName().equalsIgnoreCase(originalPlayerName) ||
                            d.id().equalsIgnoreCase(originalPlayerName))
                    .findFirst();
        }

        if (def.isPresent()) {
            IdentityDefinition d = def.get();
            identity.setCustomDisplayName(d.displayName());
            identity.setAbilities(new ArrayList<>(d.abilities()));
            // Only the top-level list and map are copied, so replacing entries on the identity
            // leaves the definition's collections alone, while the per-trigger action lists are
            // still shared.
            identity.setTriggers(new HashMap<>(d.triggers()));
            identity.setDurationOverride(d.duration());
            identity.setStabilityDecayOverride(d.stabilityDecay());
            if (d.duration() > 0) {
                // The long cast keeps large durations from overflowing int: 3600 seconds gives now
                // plus 3,600,000 ms, and even Integer.MAX_VALUE seconds fits in a long.
                identity.setExpiryTime(System.currentTimeMillis() + ((long) d.duration() * 1000L));
            }
            if (plugin.getConfigManager().isDebugMode()) {
                plugin.getLogger().info("[IdentityManager] Applied definition '" + d.id() + "' to identity of "
                        + originalPlayerName);
            }
        } else {
            // Fallback: Assign default tier-based abilities if no definition exists
            List<String> defaultAbils = new ArrayList<>();
            // Without a definition only abilities are set; triggers, overrides and expiry are left
            // untouched. A null tier would throw NullPointerException at this switch.
            switch (tier) {
                case COMMON:
                    defaultAbils.add("speed_dash");
                    defaultAbils.add("phantom_step");
                    break;
                case RARE:
                    defaultAbils.add("blood_thirst");
                    defaultAbils.add("paranoia_whisper");
                    break;
                case ANCIENT:
                    defaultAbils.add("shadow_veil");
                    defaultAbils.add("void_blink");
                    defaultAbils.add("phantom_clone");
                    break;
                case CELESTIAL:
                    defaultAbils.add("royal_decree");
                    defaultAbils.add("golden_protection");
                    defaultAbils.add("reality_tear");
                    break;
            }
            identity.setAbilities(defaultAbils);
            if (plugin.getConfigManager().isDebugMode()) {
                plugin.getLogger().info("[IdentityManager] Applied default tier " + tier
                        + " abilities to dynamically gained identity for " + originalPlayerName);
            }
        }
        identityCache.put(identity.getId(), identity);
        // Indexed under the killer, the same UUID the Identity constructor received.
        playerIdentities.computeIfAbsent(killerUUID, k -> ConcurrentHashMap.newKeySet()).add(identity.getId());

        saveIdentityAsync(identity);

        // Award XP to killer
        Player killer = Bukkit.getPlayer(killerUUID);
        // Bukkit.getPlayer returns null for an offline killer, in which case no XP is given.
        if (killer != null) {
            plugin.getCoreManager().getProgressionManager().awardXP(killer, 50,
                    "Identity Gained: " + originalPlayerName);
        }

        return identity;
    }

    /**
     * Resolves the skin of the given player name, uses the UUID carried by the
     * resolved skin data when present, then creates the identity and passes it
     * to onComplete.
     *
     * @param originalPlayerName the player whose identity is being seized
     * @param tier               the tier of the identity being seized
     * @param killerUUID         who seized it
     * @param onComplete         callback; receives the new Identity
     */
    public void resolveAndCreateIdentityAsync(
            UUID originalPlayerUUID,
            String originalPlayerName,
            IdentityTier tier,
            UUID killerUUID,
            Consumer<Identity> onComplete) {
        // All work happens inside the resolver's callback, so the identity exists only once the
        // lookup completes.
        skinResolver.resolve(originalPlayerName, skinOpt -> {
            // Determine the correct UUID to use for the Identity.
            // If we resolved a skin successfully, parse the correct UUID from the SkinData
            // if it exists and is valid, otherwise keep the original baseline UUID.
            java.util.UUID finalUUID = originalPlayerUUID;
            com.pelravo.identitymimic.identity.IdentitySkin skinToUse;

            if (skinOpt.isPresent()) {
                com.pelravo.identitymimic.skin.SkinData sd = skinOpt.get();
                skinToUse = new com.pelravo.identitymimic.identity.IdentitySkin(sd.getTexture(), sd.getSignature());
                // If the skin data carries a UUID, use it.
                // We must re-inject the hyphens into the UUID string to map to a java.util.UUID
                // Format:  xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx
                if (sd.getUuid() != null) {
                    try {
                        String raw = sd.getUuid();
                        // Inserts hyphens into an undashed 32-hex id:
                        // 0123456789abcdef0123456789abcdef becomes
                        // 01234567-89ab-cdef-0123-456789abcdef. An id that already has hyphens
                        // does not match and passes through unchanged.
                        String hyphenated = raw.replaceFirst(
                             "([0-9a-fA-F]{8})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]+)",
                             "$1-$2-$3-$4-$5"
                        );
                        // If parsing fails the exception is swallowed and originalPlayerUUID is
                        // kept.
                        finalUUID = java.util.UUID.fromString(hyphenated);
                    } catch (Exception ignored) {}
                }
            } else {
                // Fall back to default skin
                skinToUse = com.pelravo.identitymimic.identity.IdentitySkin.defaultSkin();
                if (plugin.getConfigManager().isDebugMode()) {
                    plugin.getLogger().warning("[IdentityManager] Could not resolve skin for '"
                            + originalPlayerName + "' — using default.");
                }
            }
            // createIdentity still looks up definitions by originalPlayerName, not by the resolved
            // UUID.
            Identity identity = createIdentity(finalUUID, originalPlayerName, skinToUse, tier, killerUUID);
            if (onComplete != null) {
                onComplete.accept(identity);
            }
        });
    }

    public Optional<Identity> getIdentity(UUID identityId) {
        return Optional.ofNullable(identityCache.get(identityId));
    }

    public List<Identity> getPlayerIdentities(UUID playerUUID) {
        Set<UUID> identityIds = playerIdentities.getOrDefault(playerUUID, Collections.emptySet());
        // An unknown player gives an empty list, and toList makes the result unmodifiable.
        return identityIds.stream()
                .map(identityCache::get)
                .filter(Objects::nonNull)
                .toList();
    }

    public void deleteIdentity(UUID identityId) {
        Identity identity = identityCache.remove(identityId);
        if (identity != null) {
            UUID owner = identity.getObtainedBy();
            if (owner != null) {
                // For an owner with no set, getOrDefault's empty set makes the remove a no-op; the
                // database delete below is queued only when the id was cached.
                playerIdentities.getOrDefault(owner, Collections.emptySet()).remove(identityId);
            }
            deleteIdentityAsync(identityId);
        }
    }

    public void loadAllIdentitiesAsync(Runnable onComplete) {
        plugin.getCoreManager().getDatabaseManager().loadAllIdentitiesAsync(identities -> {
            // Runs as the database manager's callback; onComplete fires only after every loaded
            // identity is cached.
            for (Identity loaded : identities) {
                // A vault loaded before this finished holds its own object for the id; that one
                // is kept, so the vault and this cache share one Identity per id.
                Identity identity = plugin.getVaultManager().getAllVaults().stream()
                        .flatMap(vault -> vault.getIdentities().stream())
                        .filter(held -> held.getId().equals(loaded.getId()))
                        .findFirst().orElse(loaded);
                identityCache.put(identity.getId(), identity);
                // Identities without an owner are cached but appear in no player's list.
                if (identity.getObtainedBy() != null) {
                    playerIdentities.computeIfAbsent(identity.getObtainedBy(), k -> ConcurrentHashMap.newKeySet())
                            .add(identity.getId());
                }
            }
            if (onComplete != null) {
                onComplete.run();
            }
        });
    }

    private void saveIdentityAsync(Identity identity) {
        plugin.getCoreManager().getDatabaseManager().saveIdentityAsync(identity);
    }

    /**
     * Unlike creation, each save here goes through the non-async saveIdentity, one call per cached
     * identity.
     */
    public void saveAll() {
        plugin.getLogger().info("Saving " + identityCache.size() + " identities...");
        for (Identity identity : identityCache.values()) {
            plugin.getCoreManager().getDatabaseManager().saveIdentity(identity);
        }
    }

    private void deleteIdentityAsync(UUID identityId) {
        plugin.getCoreManager().getDatabaseManager().deleteIdentityAsync(identityId);
    }

    public void applyGlobalDecay(double decayRate) {
        // Applies the same rate to every cached identity; the decay itself is computed by
        // Identity.applyDecay.
        identityCache.values().forEach(identity -> identity.applyDecay(decayRate));
    }

    public int getTotalIdentities() {
        return identityCache.size();
    }

    /**
     * Empties both identity maps and both skin caches; loaded definitions are kept.
     */
    public void clearCache() {
        identityCache.clear();
        playerIdentities.clear();
        skinCache.clear();
        skinResolver.getCache().clear();
    }

    public java.util.Collection<Identity> getIdentities() {
        // A read-only live view: later cache changes show through, but callers cannot add or
        // remove.
        return Collections.unmodifiableCollection(identityCache.values());
    }

    /**
     * Expose the skin resolver so other components can trigger skin fetches
     * directly.
     */
    public SkinResolver getSkinResolver() {
        return skinResolver;
    }

    /**
     * Builds an identity from a definition rather than from a victim; an unknown id returns
     * silently without calling onComplete.
     */
    public void createIdentityFromDefinition(String definitionId, UUID ownerUUID, Consumer<Identity> onComplete) {
        Optional<IdentityDefinition> optDef = getDefinition(definitionId);
        if (optDef.isEmpty()) {
            return;
        }

        IdentityDefinition def = optDef.get();

        // Async skin fetch
        skinResolver.resolve(def.skinTarget(), optSkin -> {
            // The build, the map updates and onComplete are all scheduled through
            // AsyncTask.runSync rather than run directly in the resolver callback.
            AsyncTask.runSync(plugin, () -> {
                IdentitySkin skin;
                if (optSkin.isPresent()) {
                    SkinData sd = optSkin.get();
                    skin = new IdentitySkin(sd.getTexture(), sd.getSignature());
                } else {
                    skin = IdentitySkin.defaultSkin();
                }

                // Create Identity
                Identity identity = new Identity(
                        UUID.randomUUID(), // use a random uuid for the fake identity
                        def.displayName(),
                        skin,
                        IdentityTier.RARE,
                        ownerUUID);

                identity.setCustomDisplayName(def.displayName());
                List<String> mutAbils = new ArrayList<>(def.abilities());
                // A definition with no abilities gets the same pair the RARE fallback in
                // createIdentity uses.
                if (mutAbils.isEmpty()) {
                    mutAbils.add("blood_thirst");
                    mutAbils.add("paranoia_whisper");
                }
                identity.setAbilities(mutAbils);

                identity.setTriggers(new HashMap<>(def.triggers()));
                identity.setDurationOverride(def.duration());
                identity.setStabilityDecayOverride(def.stabilityDecay());
                if (def.duration() > 0) {
                    identity.setExpiryTime(System.currentTimeMillis() + ((long) def.duration() * 1000L));
                }

                identityCache.put(identity.getId(), identity);
                // Indexed under the owner just as createIdentity indexes the killer, but no XP is
                // awarded here.
                playerIdentities.computeIfAbsent(ownerUUID, k -> ConcurrentHashMap.newKeySet()).add(identity.getId());

                saveIdentityAsync(identity);

                if (plugin.getConfigManager().isDebugMode()) {
                    plugin.getLogger().info(
                            "[IdentityManager] Created virtual identity '" + def.id() + "' for " + ownerUUID);
                }

                if (onComplete != null) {
                    onComplete.accept(identity);
                }
            });
        });
    }
}
