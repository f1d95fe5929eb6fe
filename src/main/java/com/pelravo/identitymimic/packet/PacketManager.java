package com.pelravo.identitymimic.packet;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedGameProfile;
import com.comphenix.protocol.wrappers.WrappedSignedProperty;
import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.disguise.DisguiseManager;
import com.pelravo.identitymimic.disguise.DisguiseSession;
import com.pelravo.identitymimic.identity.Identity;
import com.pelravo.identitymimic.identity.IdentitySkin;
import com.pelravo.identitymimic.packet.cache.SkinCache;
import com.pelravo.identitymimic.packet.handlers.EntitySpawnPacketHandler;
import com.pelravo.identitymimic.packet.handlers.MetadataPacketHandler;
import com.pelravo.identitymimic.packet.handlers.NametagPacketHandler;
import com.pelravo.identitymimic.packet.handlers.PlayerInfoPacketHandler;
import com.pelravo.identitymimic.packet.handlers.SystemChatPacketHandler;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Main orchestrator for all packet-level identity manipulation.
 *
 * DISGUISE SEQUENCE (in order):
 *   1. PLAYER_INFO_REMOVE  @ T+0       — wipe old tab entry
 *   2. INFO_ADD full data  @ T+1 tick  — register disguised identity (name, skin, mode)
 *   3. ENTITY_DESTROY      @ T+2 ticks — kill real entity
 *   4. hidePlayer          @ T+3 ticks — remove real entity from Bukkit tracker
 *   5. showPlayer          @ T+5 ticks — show the disguised player again, then spoof nametag
 *
 * REMOVE SEQUENCE:
 *   1. INFO_REMOVE         @ T+0 ticks  — wipe disguised tab entry
 *   2. INFO_ADD real data  @ T+1 ticks  — restore real identity so showPlayer spawns correct entity
 *   3. ENTITY_DESTROY      @ T+2 ticks  — remove disguised visual
 *   4. hidePlayer          @ T+3 ticks  — clear entity from Bukkit tracker
 *   5. showPlayer          @ T+5 ticks  — show real player back
 */
public class PacketManager {

    private final IdentityMimic plugin;
    private final DisguiseManager disguiseManager;
    private final SkinCache skinCache;
    private final ProtocolManager protocolManager;

    private PlayerInfoPacketHandler playerInfoHandler;
    private EntitySpawnPacketHandler entitySpawnHandler;
    private NametagPacketHandler nametagHandler;
    private MetadataPacketHandler metadataHandler;
    private SystemChatPacketHandler systemChatHandler;

    /**
     * This is set only after every handler registered. Any failure leaves it false, and most
     * public entry points then return without sending anything.
     */
    private boolean initialized = false;

    public PacketManager(IdentityMimic plugin, DisguiseManager disguiseManager) {
        this.plugin = plugin;
        this.disguiseManager = disguiseManager;
        this.skinCache = new SkinCache(plugin);
        this.protocolManager = ProtocolLibrary.getProtocolManager();
    }

    public void initialize() {
        // Repeated calls do nothing while the manager is initialized. After shutdown() it can
        // build and register new handlers again.
        if (initialized) return;
        try {
            skinCache.initialize();

            playerInfoHandler = new PlayerInfoPacketHandler(plugin, disguiseManager, skinCache);
            entitySpawnHandler = new EntitySpawnPacketHandler(plugin, disguiseManager, skinCache);
            nametagHandler = new NametagPacketHandler(plugin, disguiseManager);
            metadataHandler = new MetadataPacketHandler(plugin, disguiseManager);
            systemChatHandler = new SystemChatPacketHandler(plugin);

            playerInfoHandler.register();
            entitySpawnHandler.register();
            nametagHandler.register();
            metadataHandler.register();
            systemChatHandler.register();

            initialized = true;
            plugin.getLogger().info("§a✓ PacketManager initialized — 5 packet handlers registered");
        } catch (Exception e) {
            plugin.getLogger().severe("§c✗ Failed to initialize PacketManager: " + e.getMessage());
            plugin.getLogger().severe("§c  Is ProtocolLib installed and enabled?");
            e.printStackTrace();
        }
    }

    public void shutdown() {
        if (!initialized) return;
        if (playerInfoHandler != null) playerInfoHandler.unregister();
        if (entitySpawnHandler != null) entitySpawnHandler.unregister();
        if (nametagHandler != null) nametagHandler.unregister();
        if (metadataHandler != null) metadataHandler.unregister();
        if (systemChatHandler != null) systemChatHandler.unregister();
        skinCache.shutdown();
        // Resetting the flag stops the delegating senders and the public entry points until
        // initialize() runs again.
        initialized = false;
        plugin.getLogger().info("§c✗ PacketManager shut down");
    }

    // ==========================================
    // DISGUISE APPLY
    // ==========================================

    /**
     * Apply visual disguise to ALL other online players, then to the disguised player's own view.
     */
    public void applyDisguise(DisguiseSession session, Player disguisedPlayer) {
        if (!initialized) return;
        Identity identity = plugin.getIdentityManager().getIdentity(session.getActiveIdentityUUID()).orElse(null);
        if (identity == null) {
            plugin.getLogger().warning("[PACKET] applyDisguise called but identity not found: " + session.getActiveIdentityUUID());
            return;
        }

        // Always cache the skin when a disguise is applied
        if (identity.getSkin() != null) {
            skinCache.cacheSkin(identity.getOriginalPlayerName(), identity.getSkin());
        }

        // A skin stored on the identity was cached just above under the original player name,
        // before this lookup.
        IdentitySkin skin = skinCache.getOrFetch(identity.getOriginalPlayerName(), identity.getSkin());

        // DIAGNOSTIC LOGGING
        plugin.getLogger().info("[DEBUG-SKIN] Applying disguise to " + disguisedPlayer.getName());
        plugin.getLogger().info("[DEBUG-SKIN] Target: " + identity.getOriginalPlayerName());
        plugin.getLogger().info("[DEBUG-SKIN] Skin Object: " + (skin != null ? "EXISTS" : "NULL"));
        if (skin != null) {
            plugin.getLogger().info("[DEBUG-SKIN] Texture Length: " + (skin.getSkinValue() != null ? skin.getSkinValue().length() : "NULL"));
            plugin.getLogger().info("[DEBUG-SKIN] Signature: " + (skin.getSkinSignature() != null && !skin.getSkinSignature().isEmpty() ? "PRESENT" : "MISSING"));
            plugin.getLogger().info("[DEBUG-SKIN] Valid: " + skin.isValid());
        }

        // Counts only other viewers whose sequence was scheduled. The disguised player is not
        // included.
        int viewerCount = 0;
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            // The disguised player's own view is handled separately by applySelfView, not by
            // packets.
            if (viewer.getUniqueId().equals(disguisedPlayer.getUniqueId())) continue;
            sendDisguiseSequence(viewer, disguisedPlayer, identity, skin);
            viewerCount++;
        }

        // Apply Bukkit-level profile to the disguised player so they see themselves correctly
        applySelfView(disguisedPlayer, identity, skin);
        
        plugin.getLogger().info("[DISGUISE] Sent disguise packets to " + viewerCount + " viewer(s) + self");
    }

    /**
     * The 5-step send sequence for one viewer.
     * Timing is determined entirely by chained tasks.
     */
    private void sendDisguiseSequence(Player viewer, Player disguisedPlayer,
                                      Identity identity, IdentitySkin skin) {
        UUID disguisedUUID = disguisedPlayer.getUniqueId();

        // Step 1+2: INFO_REMOVE at T+0 (current snapshot), INFO_ADD at T+1
        sendPlayerInfoRemove(viewer, disguisedUUID);

        // The delays chain, so each one counts from the task before it. The offsets 1, 1, 1 and 2
        // ticks add up to T+1, T+2, T+3 and T+5. Every step checks again that both players are
        // online, because either may quit between ticks. A failed check ends the rest of the
        // sequence for that viewer only.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!viewer.isOnline() || !disguisedPlayer.isOnline()) return;
            sendSpoofedPlayerInfo(viewer, disguisedPlayer, identity, skin);
            plugin.getLogger().info("[PACKET] Sent INFO_ADD '" + identity.getOriginalPlayerName()
                    + "' to " + viewer.getName());

            // Step 3: ENTITY_DESTROY at T+2 ticks
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!viewer.isOnline() || !disguisedPlayer.isOnline()) return;
                sendEntityDestroy(viewer, disguisedPlayer.getEntityId());
                plugin.getLogger().info("[PACKET] Sent ENTITY_DESTROY eid="
                        + disguisedPlayer.getEntityId() + " to " + viewer.getName());

                // Step 4: wait 1 more tick (T+3) after ENTITY_DESTROY, then hide
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (!viewer.isOnline() || !disguisedPlayer.isOnline()) return;
                    
                    // Hiding and then showing makes the server track the player again for this
                    // viewer, so the spawn uses the tab entry sent at T+1. Any error is swallowed
                    // here, and the show step is still scheduled.
                    try { viewer.hidePlayer(plugin, disguisedPlayer); } catch (Throwable ignored) {}

                    // Step 5: show again
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        if (!viewer.isOnline() || !disguisedPlayer.isOnline()) return;
                        
                        try { viewer.showPlayer(plugin, disguisedPlayer); } catch (Throwable ignored) {}
                        
                        plugin.getLogger().info("[PACKET] hide/show cycle done for " + viewer.getName()
                                + " → " + disguisedPlayer.getName());

                        // Nametag spoof happens after everything else
                        nametagHandler.sendSpoofedNametag(viewer, disguisedPlayer, identity);
                    }, 2L); // T+5 (Show)
                }, 1L); // T+3 (Hide)
            }, 1L); // T+2 (Destroy)
        }, 1L); // T+1 (Add)
    }

    /**
     * Applies the disguise to the disguised player's own view by replacing their
     * display names and PlayerProfile, then refreshing their skin.
     */
    public void applySelfView(Player disguisedPlayer, Identity identity, IdentitySkin skin) {
        if (!disguisedPlayer.isOnline()) return;

        try {
            // Spoof names
            disguisedPlayer.setDisplayName("§r" + identity.getEffectiveName());
            // Unlike the display name, the tab name gets no reset prefix.
            disguisedPlayer.setPlayerListName(identity.getEffectiveName());

            // Spoof profile/skin
            com.destroystokyo.paper.profile.PlayerProfile profile = Bukkit.createProfile(
                    disguisedPlayer.getUniqueId(), identity.getOriginalPlayerName());
            
            // Clear all existing properties so no previous textures remain
            profile.getProperties().clear();

            // A null or empty skin value leaves the profile with no textures property at all.
            if (skin != null && skin.getSkinValue() != null && !skin.getSkinValue().isEmpty()) {
                profile.getProperties().add(
                        new com.destroystokyo.paper.profile.ProfileProperty(
                                "textures", skin.getSkinValue(), skin.getSkinSignature()));
            }

            // Names set above stay changed even if this profile step throws.
            disguisedPlayer.setPlayerProfile(profile);
            plugin.getLogger().info("[PACKET] Self PlayerProfile applied successfully for " + disguisedPlayer.getName());
            
            // Force the client to reload its own skin
            refreshSelfSkin(disguisedPlayer);

        } catch (Throwable t) {
            // A Throwable is caught so that a profile failure is only logged and does not stop the
            // disguise already sent to other viewers.
            plugin.getLogger().warning("[PACKET] Failed to apply self-view PlayerProfile: " + t.getMessage());
        }
    }

    /**
     * Sends the complete disguise sequence to a specific viewer.
     */
    public void sendDisguiseToViewer(DisguiseSession session, Player viewer) {
        if (!initialized) return;
        // The disguised player's own view is never changed through this method.
        if (viewer.getUniqueId().equals(session.getPlayerUUID())) return; // Skip self

        // Identity resolution:
        // 1. Try the identity effective for this viewer
        // 2. Fallback to Session active identity
        UUID effectiveIdentityUUID = session.getEffectiveIdentityForViewer(viewer.getUniqueId());
        Identity identity = plugin.getIdentityManager().getIdentity(effectiveIdentityUUID).orElse(null);
        
        if (identity == null) {
            // Fallback to the main identity one last time if something is inconsistent
            identity = plugin.getIdentityManager().getIdentity(session.getActiveIdentityUUID()).orElse(null);
        }
        
        if (identity == null) return;

        Player disguisedPlayer = Bukkit.getPlayer(session.getPlayerUUID());
        if (disguisedPlayer == null || !disguisedPlayer.isOnline()) return;

        IdentitySkin skin = skinCache.getOrFetch(identity.getOriginalPlayerName(), identity.getSkin());
        // Copies are made because identity is reassigned above, and the lambdas below need
        // effectively final variables.
        Identity finalIdentity = identity;
        IdentitySkin finalSkin = skin;

        // Dispatch logic (Bukkit hidePlayer requires Main Thread)
        if (Bukkit.isPrimaryThread()) {
            sendDisguiseSequence(viewer, disguisedPlayer, finalIdentity, finalSkin);
        } else {
            Bukkit.getScheduler().runTask(plugin, () -> {
                sendDisguiseSequence(viewer, disguisedPlayer, finalIdentity, finalSkin);
            });
        }
    }

    // ==========================================
    // DISGUISE REMOVE
    // ==========================================

    /**
     * Remove disguise from ALL other online players.
     * Timing: REMOVE first (tab wipe), then real INFO_ADD (identity restored),
     * then ENTITY_DESTROY, then hidePlayer+showPlayer (real entity tracked again).
     */
    public void removeDisguise(DisguiseSession session, UUID playerUUID) {
        // Bukkit.getPlayer returns null for an offline player, so nothing is restored for a player
        // who has already left.
        if (!initialized) return;
        Player disguisedPlayer = Bukkit.getPlayer(playerUUID);
        if (disguisedPlayer == null) return;

        // Viewers are scheduled first. The player's own profile is restored right away in this
        // call, before any viewer step runs.
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.getUniqueId().equals(playerUUID)) continue;
            sendRemoveSequence(viewer, disguisedPlayer, session);
        }

        // Restore Bukkit-level profile state
        // getName() answers the disguise profile's name until the profile is restored, so the real
        // name comes from the session.
        disguisedPlayer.setDisplayName(session.getOriginalPlayerName());
        disguisedPlayer.setPlayerListName(session.getOriginalPlayerName());

        // Restore local profile/skin
        try {
            com.destroystokyo.paper.profile.PlayerProfile profile = Bukkit.createProfile(
                    disguisedPlayer.getUniqueId(), session.getOriginalPlayerName());
            
            // Restore original skin from the session
            profile.getProperties().clear();
            // Without a stored original skin value, the restored profile carries no textures
            // property.
            if (session.getOriginalSkinValue() != null && !session.getOriginalSkinValue().isEmpty()) {
                profile.getProperties().add(
                        new com.destroystokyo.paper.profile.ProfileProperty(
                                "textures", session.getOriginalSkinValue(), session.getOriginalSkinSignature()));
            }

            disguisedPlayer.setPlayerProfile(profile);
            plugin.getLogger().info("[PACKET] Restored original PlayerProfile for " + disguisedPlayer.getName());
            
            // Force the client to reload its own skin
            refreshSelfSkin(disguisedPlayer);

        } catch (Throwable t) {
            plugin.getLogger().warning("[PACKET] Failed to restore original PlayerProfile: " + t.getMessage());
        }

        // The team is looked up by the name the session holds when this runs.
        nametagHandler.removeDisguiseTeam(session.getDisguisedName());

        plugin.getLogger().info("[DISGUISE] Removed disguise for " + disguisedPlayer.getName());
    }

    private void sendRemoveSequence(Player viewer, Player realPlayer, DisguiseSession session) {
        // SAFETY GUARD: a disabled plugin cannot schedule new tasks
        if (!plugin.isEnabled()) return;
        
        UUID realUUID = realPlayer.getUniqueId();

        sendPlayerInfoRemove(viewer, realUUID);

        // Same offsets as the disguise sequence. The real entry is sent at T+1 so that the respawn
        // at T+5 uses the real name and skin.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!viewer.isOnline() || !realPlayer.isOnline()) return;
            sendOriginalPlayerInfo(viewer, realPlayer, session);

            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!viewer.isOnline() || !realPlayer.isOnline()) return;
                sendEntityDestroy(viewer, realPlayer.getEntityId());

                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (!viewer.isOnline() || !realPlayer.isOnline()) return;
                    
                    try { viewer.hidePlayer(plugin, realPlayer); } catch (Throwable ignored) {}

                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        if (!viewer.isOnline() || !realPlayer.isOnline()) return;
                        
                        try { viewer.showPlayer(plugin, realPlayer); } catch (Throwable ignored) {}

                        // Runs last, after the real entity has been shown again for this viewer.
                        nametagHandler.sendOriginalNametag(viewer, realPlayer, session.getDisguisedName());
                    }, 2L);
                }, 1L);
            }, 1L);
        }, 1L);
    }

    public void removePlayerFromTab(Player viewer, UUID targetUUID) {
        sendPlayerInfoRemove(viewer, targetUUID);
    }

    // ==========================================
    // RAW PACKET SENDERS
    // ==========================================

    /**
     * Send PLAYER_INFO_REMOVE — wipes the player's tab entry using the specified UUID.
     */
    private void sendPlayerInfoRemove(Player viewer, UUID targetUUID) {
        try {
            PacketContainer remove;
            try {
                // Use PLAYER_INFO_REMOVE if it exists, otherwise use INFO with REMOVE action
                PacketType removeType = PacketType.Play.Server.PLAYER_INFO;
                try {
                    // The field is looked up reflectively, so this compiles and runs against
                    // ProtocolLib builds that lack the split packet type. If the field is missing,
                    // removeType stays the combined PLAYER_INFO packet.
                    removeType = (PacketType) PacketType.Play.Server.class.getField("PLAYER_INFO_REMOVE").get(null);
                } catch (Exception ignored) {}

                remove = protocolManager.createPacket(removeType);
                
                // The type is compared by name because removeType may still be the combined packet
                // type after the lookup failed.
                if (removeType.name().equals("PLAYER_INFO_REMOVE")) {
                    // Write the UUID list directly
                    remove.getUUIDLists().write(0, java.util.List.of(targetUUID));
                } else {
                    // Legacy: REMOVE_PLAYER action with a dummy entry mapped to the target UUID
                    setPlayerInfoActions(remove, EnumSet.of(EnumWrappers.PlayerInfoAction.REMOVE_PLAYER));
                    
                    // To remove a player in INFO packet, we must provide a PlayerInfoData for them (the profile matched by ID)
                    PlayerInfoData dummyData = new PlayerInfoData(
                        new WrappedGameProfile(targetUUID, "dummy"),
                        0,
                        EnumWrappers.NativeGameMode.SURVIVAL,
                        WrappedChatComponent.fromText("dummy")
                    );
                    // In the combined packet only the UUID of this entry selects the tab row. The
                    // name, ping, mode and display text are filler.
                    remove.getPlayerInfoDataLists().write(0, List.of(dummyData));
                }
            } catch (Exception e) {
                plugin.getLogger().warning("[PACKET] FAILED to create remove packet: " + e.getMessage());
                return;
            }
            // Send errors land in the outer catch. Build errors have already returned without
            // sending.
            protocolManager.sendServerPacket(viewer, remove);
        } catch (Exception e) {
            plugin.getLogger().warning("[PACKET] INFO_REMOVE failed for "
                    + viewer.getName() + ": " + e.getMessage());
        }
    }

    /** Safely writes a list of player info data to the PlayerInfoData list in a PacketContainer. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void setPlayerInfoDataListSafely(PacketContainer packet, List<PlayerInfoData> dataList) {
        try {
            // Try index 0 first
            packet.getPlayerInfoDataLists().write(0, dataList);
        } catch (Throwable t) {
            try {
                // Try index 1 if index 0 was something else
                packet.getPlayerInfoDataLists().write(1, dataList);
            } catch (Throwable t2) {
                plugin.getLogger().warning("[PACKET] Failed to write PlayerInfoData list to packet: " + t2.getMessage());
            }
        }
    }

    /** Delegate to PlayerInfoPacketHandler. */
    private void sendSpoofedPlayerInfo(Player viewer, Player disguisedPlayer,
                                       Identity identity, IdentitySkin skin) {
        // Before initialize() or after shutdown() this sends nothing and reports no error.
        if (initialized && playerInfoHandler != null) {
            playerInfoHandler.sendSpoofedPlayerInfo(viewer, disguisedPlayer, identity, skin);
        }
    }

    /** Delegate to PlayerInfoPacketHandler. */
    private void sendOriginalPlayerInfo(Player viewer, Player realPlayer, DisguiseSession session) {
        if (initialized && playerInfoHandler != null) {
            playerInfoHandler.sendOriginalPlayerInfo(viewer, realPlayer, session);
        }
    }

    /** Send ENTITY_DESTROY for the given entity ID. */
    private void sendEntityDestroy(Player viewer, int entityId) {
        try {
            PacketContainer destroy = protocolManager.createPacket(PacketType.Play.Server.ENTITY_DESTROY);
            // A single-element list destroys only this one entity on the viewer's client.
            destroy.getIntLists().write(0, java.util.List.of(entityId));
            protocolManager.sendServerPacket(viewer, destroy);
        } catch (Exception e) {
            plugin.getLogger().warning("[PACKET] ENTITY_DESTROY failed for "
                    + viewer.getName() + ": " + e.getMessage());
        }
    }

    // ==========================================
    // INSTABILITY GLITCH PACKETS
    // ==========================================

    /**
     * Sends stability-tier visual glitches to nearby viewers.
     * Only applies when the tier has visible effects.
     *
     * DEGRADING: nametag glitch.
     * UNSTABLE: real identity shown briefly, then the spoofed identity re-sent.
     * CHAOS: real identity + position desync + nametag glitch.
     */
    public void sendInstabilityGlitches(DisguiseSession session) {
        if (!initialized) return;
        Player disguisedPlayer = Bukkit.getPlayer(session.getPlayerUUID());
        if (disguisedPlayer == null || !disguisedPlayer.isOnline()) return;

        DisguiseSession.StabilityTier tier = session.getStabilityTier();
        if (!tier.hasVisibleEffects()) return;

        // Roll against glitch probability
        if (Math.random() > tier.getGlitchProbability()) return;

        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.getUniqueId().equals(session.getPlayerUUID())) continue;
            // 2500 is 50 squared, so only viewers within 50 blocks get glitches, without taking a
            // square root. Viewers in another world are skipped first, as distanceSquared throws.
            if (!viewer.getWorld().equals(disguisedPlayer.getWorld())
                    || viewer.getLocation().distanceSquared(disguisedPlayer.getLocation()) > 2500) continue;

            // Each glitch is sent on the next tick, not during this call.
            Bukkit.getScheduler().runTask(plugin, () -> sendGlitchPacket(viewer, disguisedPlayer, session, tier));
        }
    }

    /** Sends a glitch packet appropriate to the given stability tier. */
    private void sendGlitchPacket(Player viewer, Player disguisedPlayer,
            DisguiseSession session, DisguiseSession.StabilityTier tier) {
        switch (tier) {
            case DEGRADING -> {
                // Light: nametag glitch
                nametagHandler.sendGlitchNametag(viewer, disguisedPlayer, session);
            }
            case UNSTABLE -> {
                // Medium: show real identity, then re-send the spoofed one
                sendOriginalPlayerInfo(viewer, disguisedPlayer, session);
                // For 3 ticks the viewer sees the real entry. After that the active identity is
                // looked up again, so an identity that changed in the meantime is the one shown.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    Identity id = plugin.getIdentityManager().getIdentity(session.getActiveIdentityUUID()).orElse(null);
                    if (id != null) {
                        IdentitySkin skin = skinCache.getOrFetch(id.getOriginalPlayerName(), id.getSkin());
                        sendSpoofedPlayerInfo(viewer, disguisedPlayer, id, skin);
                    }
                }, 3L);
            }
            // CHAOS sends the real entry (the spoofed one again 3 ticks later, as UNSTABLE does), a
            // position desync and a nametag glitch all on the same tick.
            case CHAOS -> {
                // Heavy: combine skin swap + position desync + nametag glitch
                sendGlitchPacket(viewer, disguisedPlayer, session, DisguiseSession.StabilityTier.UNSTABLE);
                entitySpawnHandler.sendGlitchPositionDesync(viewer, disguisedPlayer);
                nametagHandler.sendGlitchNametag(viewer, disguisedPlayer, session);
            }
            // Tiers without a case send nothing.
            default -> {}
        }
    }

    /**
     * Send a conflict warning glitch (CHAOS-tier glitch) to nearby viewers.
     */
    public void sendConflictGlitch(DisguiseSession session) {
        if (!initialized) return;
        Player disguisedPlayer = Bukkit.getPlayer(session.getPlayerUUID());
        if (disguisedPlayer == null || !disguisedPlayer.isOnline()) return;

        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.getUniqueId().equals(session.getPlayerUUID())) continue;
            if (!viewer.getWorld().equals(disguisedPlayer.getWorld())
                    || viewer.getLocation().distanceSquared(disguisedPlayer.getLocation()) > 2500) continue;

            // Flash: show real name, then re-show fake
            Bukkit.getScheduler().runTask(plugin, () -> sendGlitchPacket(viewer, disguisedPlayer,
                    session, DisguiseSession.StabilityTier.CHAOS));
        }
    }

    // ==========================================
    // ACCESSORS
    // ==========================================

    public SkinCache getSkinCache() {
        return skinCache;
    }

    public void preCacheSkin(String playerName, IdentitySkin skin) {
        skinCache.cacheSkin(playerName, skin);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public DisguiseManager getDisguiseManager() {
        return disguiseManager;
    }

    // ==========================================
    // SYNTHETIC NPC PACKET API
    // ==========================================

    /**
     * Adds a synthetic (fake) player entry to a viewer's tab list.
     * The synthetic player appears with name, skin, and ping shown
     * in the Tab list, but does NOT get a world entity.
     *
     * @param viewer        The player who will see the fake entry
     * @param syntheticUUID A fake UUID that does not correspond to any real player
     * @param profileName   The profile username (color codes and invalid characters are stripped, max 16 chars)
     * @param displayName   The name shown in the Tab list (supports §color codes)
     * @param skinValue     Base64 texture value (can be null for default skin)
     * @param skinSignature Base64 texture signature (required when skinValue is set)
     * @param ping          Latency value shown in the Tab list
     * @param gameMode      Game mode shown in tab
     */
    public void addSyntheticPlayerToTab(Player viewer, UUID syntheticUUID,
                                         String profileName, String displayName,
                                         String skinValue, String skinSignature,
                                         int ping, org.bukkit.GameMode gameMode) {
        if (!initialized) return;
        try {
            // Sanitize profileName for the username parameter
            String cleanProfileName = org.bukkit.ChatColor.stripColor(profileName);
            // Remove any invalid characters and truncate to 16 chars
            cleanProfileName = cleanProfileName.replaceAll("[^a-zA-Z0-9_]", "");
            if (cleanProfileName.isEmpty()) cleanProfileName = "SyntheticNPC";
            if (cleanProfileName.length() > 16) cleanProfileName = cleanProfileName.substring(0, 16);

            WrappedGameProfile syntheticProfile = new WrappedGameProfile(syntheticUUID, cleanProfileName);
            if (skinValue != null && !skinValue.isEmpty()) {
                WrappedSignedProperty skinProp = new WrappedSignedProperty(
                        "textures", skinValue, skinSignature);
                syntheticProfile.getProperties().put("textures", skinProp);
            }

            // Check for split packet type available in this ProtocolLib version
            PacketType infoType;
            try {
                // The split PLAYER_INFO_UPDATE type is used when this ProtocolLib build has it.
                // Otherwise the combined PLAYER_INFO type is used.
                infoType = (PacketType) PacketType.Play.Server.class.getField("PLAYER_INFO_UPDATE").get(null);
            } catch (Exception e) {
                infoType = PacketType.Play.Server.PLAYER_INFO;
            }
            
            PacketContainer add = protocolManager.createPacket(infoType);

            // Set actions robustly for all ProtocolLib versions
            try {
                setPlayerInfoActions(add, EnumSet.of(
                        EnumWrappers.PlayerInfoAction.ADD_PLAYER,
                        EnumWrappers.PlayerInfoAction.UPDATE_LISTED,
                        EnumWrappers.PlayerInfoAction.UPDATE_LATENCY,
                        EnumWrappers.PlayerInfoAction.UPDATE_GAME_MODE,
                        EnumWrappers.PlayerInfoAction.UPDATE_DISPLAY_NAME
                ));
            } catch (Exception e) {
                // Try legacy PLAYER_INFO if UPDATE failed
                add = protocolManager.createPacket(PacketType.Play.Server.PLAYER_INFO);
                setPlayerInfoActions(add, EnumSet.of(EnumWrappers.PlayerInfoAction.ADD_PLAYER));
            }

            PlayerInfoData infoData;
            try {
                // Newer ProtocolLib constructor
                infoData = new PlayerInfoData(
                        syntheticProfile.getUUID(),
                        ping,
                        true, // Listed
                        EnumWrappers.NativeGameMode.fromBukkit(gameMode),
                        syntheticProfile,
                        WrappedChatComponent.fromText(displayName)
                );
            } catch (NoSuchMethodError e) {
                // Older ProtocolLib
                infoData = new PlayerInfoData(
                        syntheticProfile,
                        ping,
                        EnumWrappers.NativeGameMode.fromBukkit(gameMode),
                        WrappedChatComponent.fromText(displayName)
                );
            }

            // The entry is written at list index 0, or at index 1 if that fails.
            setPlayerInfoDataListSafely(add, java.util.List.of(infoData));
            protocolManager.sendServerPacket(viewer, add);
        } catch (Exception e) {
            plugin.getLogger().warning("[PACKET] addSyntheticPlayerToTab failed for "
                    + viewer.getName() + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /** Uses the display name as the profile name by calling the full method. */
    public void addSyntheticPlayerToTab(Player viewer, UUID syntheticUUID,
                                         String displayName, String skinValue,
                                         String skinSignature, int ping,
                                         org.bukkit.GameMode gameMode) {
        // The display name also becomes the profile name after cleaning. For example, "§aGuard_1"
        // gives the profile name "Guard_1" and keeps the colored text for the tab.
        addSyntheticPlayerToTab(viewer, syntheticUUID, displayName, displayName, skinValue, skinSignature,
                ping, gameMode);
    }

    /**
     * Removes a synthetic player entry from a viewer's tab list.
     *
     * @param viewer        The player whose tab list is updated
     * @param syntheticUUID The fake UUID previously added via addSyntheticPlayerToTab
     */
    public void removeSyntheticPlayerFromTab(Player viewer, UUID syntheticUUID) {
        if (!initialized) return;
        sendPlayerInfoRemove(viewer, syntheticUUID);
    }

    /**
     * Forces a refresh of the player's own skin on their client,
     * falling back to a temporary world swap.
     */
    public void refreshSelfSkin(Player player) {
        if (player == null || !player.isOnline()) return;
        
        // PRIMARY METHOD: Use internal CraftPlayer#refreshPlayer via reflection
        try {
            Class<?> craftPlayerClass = player.getClass();
            java.lang.reflect.Method refreshMethod = null;
            
            // 1. Try to find it in the current class's declared methods (includes private)
            try {
                // getDeclaredMethod only searches the player's runtime class itself. getMethod
                // also finds public methods it inherits. If both lookups fail, the exception
                // reaches the catch below and the world swap runs instead.
                refreshMethod = craftPlayerClass.getDeclaredMethod("refreshPlayer");
            } catch (NoSuchMethodException e) {
                // 2. Try public lookup
                refreshMethod = craftPlayerClass.getMethod("refreshPlayer");
            }

            if (refreshMethod != null) {
                refreshMethod.setAccessible(true);
                refreshMethod.invoke(player);
                plugin.getLogger().info("[PACKET] Refreshed skin for " + player.getName() + " via CraftPlayer#refreshPlayer");
                // The world swap is skipped only when the call itself succeeded.
                return; // Internal refresh done
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[PACKET] Reflection CraftPlayer#refreshPlayer failed for " + player.getName() + ": " + t.getMessage());
        }

        // FALLBACK: The "World Swap" trick
        // If reflection fails, we do a temporary teleport to another world.
        try {
            org.bukkit.World currentWorld = player.getWorld();
            org.bukkit.Location currentLoc = player.getLocation();
            
            // Find ANY other world
            org.bukkit.World otherWorld = Bukkit.getWorlds().stream()
                    .filter(w -> !w.equals(currentWorld))
                    .findFirst()
                    .orElse(null);

            if (otherWorld != null) {
                plugin.getLogger().info("[PACKET] Performing fallback world-swap refresh for " + player.getName());

                // Capture last state to restore after the swap
                boolean wasFlying = player.isFlying();
                boolean allowFlight = player.getAllowFlight();
                org.bukkit.GameMode gm = player.getGameMode();
                org.bukkit.util.Vector velocity = player.getVelocity();

                // Perform the swap
                player.teleport(otherWorld.getSpawnLocation());
                
                // Teleport back on the next tick
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) {
                        player.teleport(currentLoc);
                        player.setAllowFlight(allowFlight);
                        player.setFlying(wasFlying);
                        player.setGameMode(gm);
                        player.setVelocity(velocity);
                        
                        plugin.getLogger().info("[PACKET] Fallback world-swap refresh completed for " + player.getName());
                    }
                });
            } else {
                plugin.getLogger().warning("[PACKET] No other worlds found to perform fallback world-swap skin refresh for " + player.getName());
            }
        } catch (Throwable t) {
            plugin.getLogger().severe("[PACKET] Critical fallback world-swap skin refresh failed for " + player.getName() + ": " + t.getMessage());
        }
    }

    /**
     * Helper to set player info actions across different versions and library implementations.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void setPlayerInfoActions(PacketContainer packet, EnumSet<EnumWrappers.PlayerInfoAction> actionsToSet) {
        // read would return a converted copy of the packet's action set, so the set is written.
        try {
            packet.getPlayerInfoActions().writeSafely(0, actionsToSet);
        } catch (Exception e) {
            // Fallback: write an NMS enum set directly into the packet's "actions" field.
            try {
                Object handle = packet.getHandle();
                // With an empty set nothing is written, and the packet keeps whatever actions it
                // already had.
                if (!actionsToSet.isEmpty()) {
                    // Get the first action and convert it to its Generic (NMS) form to find the enum class
                    Object sampleGeneric = EnumWrappers.getPlayerInfoActionConverter().getGeneric(actionsToSet.iterator().next());
                    // EnumSet needs the concrete enum class. That class is taken from one
                    // converted action instead of being named, so it follows whatever server type
                    // the converter produces.
                    Class<?> nmsEnumClass = sampleGeneric.getClass();
                    
                    Set nmsSet = EnumSet.noneOf((Class<? extends Enum>) nmsEnumClass);
                    for (EnumWrappers.PlayerInfoAction action : actionsToSet) {
                        nmsSet.add(EnumWrappers.getPlayerInfoActionConverter().getGeneric(action));
                    }
                    
                    // The set holds the server's enum values, not ProtocolLib wrappers, so the
                    // converted set is written straight into the packet's "actions" field.
                    UnsafeReflection.setFinalField(handle, "actions", nmsSet);
                }
            } catch (Exception ex) {
                plugin.getLogger().warning("[PACKET] Failed to set actions via Unsafe: " + ex.getMessage());
            }
        }
    }
}
