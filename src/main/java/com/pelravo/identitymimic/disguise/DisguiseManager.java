package com.pelravo.identitymimic.disguise;

import com.comphenix.protocol.wrappers.WrappedGameProfile;
import com.comphenix.protocol.wrappers.WrappedSignedProperty;
import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.core.DebugLogger;
import com.pelravo.identitymimic.folialib.wrapper.task.WrappedTask;
import com.pelravo.identitymimic.identity.Identity;
import com.pelravo.identitymimic.identity.IdentitySkin;
import com.pelravo.identitymimic.packet.PacketManager;
import com.pelravo.identitymimic.util.AsyncTask;
import com.pelravo.identitymimic.util.PingUtil;
import com.pelravo.identitymimic.util.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * DisguiseManager
 *
 * Disguise Lifecycle:
 * Player activates identity → startDisguise() → DisguiseTransition (channeling)
 * → onChannelingComplete() → session becomes ACTIVE
 * → breakDisguise() → BreakReason + cooldown applied
 *
 * Anti-Exploit:
 * Combat Tagging: cannot switch identities while attacking/attacked
 * Chat Rate Limit: configured limit and stability cost for chat while disguised
 * Identity Expiry: auto-break if identity time runs out
 */
public class DisguiseManager {

  /**
   * Every map below is keyed by the real player's UUID and is a ConcurrentHashMap, so a loop over
   * one may call breakDisguise, which removes entries, without a ConcurrentModificationException;
   * the loop may or may not see the removal.
   */
  private final IdentityMimic plugin;

  // ── Active Sessions ─────────────────────────────────────────────────────────
  private final Map<UUID, DisguiseSession> activeSessions = new ConcurrentHashMap<>(); // PlayerUUID → Session
  /**
   * isChanneling is true exactly while an entry exists here; the matching session already sits in
   * activeSessions at that point.
   */
  private final Map<UUID, DisguiseTransition> activeTransitions = new ConcurrentHashMap<>(); // PlayerUUID → Channeling transition
  /**
   * An entry means the clone showing the player's original name is still in the tab list; the
   * illusion start task or a break removes it, and isNameVisiblyOnline reads these keys.
   */
  private final Map<UUID, UUID> activeSyntheticUUIDs = new ConcurrentHashMap<>(); // PlayerUUID → Synthetic A UUID
  /**
   * At most one pending decoy removal per player; a new disguise, a break, a rejoin or a same-name
   * activation cancels it and removes the decoy clone at once.
   */
  private final Map<UUID, WrappedTask> activeStopTasks = new ConcurrentHashMap<>(); // PlayerUUID → Delayed Tab List removal task
  /**
   * Written and removed together with activeStopTasks in every place that touches either, so both
   * maps hold the same keys.
   */
  private final Map<UUID, DisguiseSession> activeCoExistenceStopSessions = new ConcurrentHashMap<>(); // PlayerUUID → Session kept as decoy after stop
  /**
   * Values are absolute System.currentTimeMillis() deadlines; isOnCooldown drops expired ones
   * lazily, and none are kept across a shutdown.
   */
  private final Map<UUID, Long> disguiseCooldowns = new ConcurrentHashMap<>(); // PlayerUUID → Cooldown expiry epoch
  private PacketManager packetManager;

  // ── Anti-Exploit State ───────────────────────────────────────────────────────
  private final Map<UUID, Long> combatTags = new ConcurrentHashMap<>();

  // ── Config Values ────────────────────────────────────────────────────────────
  private int defaultChannelTicks;
  /**
   * Held in milliseconds; loadConfig reads whole seconds and multiplies by 1000.
   */
  private int commitmentLockMs;
  private int normalCooldownMs;
  private int harshCooldownMs;
  private int combatTagDurationMs;
  private long chatRateLimitMs;
  private double chatStabilityCost;
  private boolean interruptOnDamage;
  private boolean perPlayerDesyncEnabled;
  private boolean allowDuplicateDisguises;

  private boolean illusionEnabled;
  private int illusionStartDelayMinSeconds;
  private int illusionStartDelayMaxSeconds;
  private int illusionStopDelayMinSeconds;
  private int illusionStopDelayMaxSeconds;

  public DisguiseManager(IdentityMimic plugin) {
    this.plugin = plugin;
    // These values hold only until initialize calls loadConfig, which replaces each with the
    // config value or its own default; allow-duplicate-disguises, for one, defaults to false
    // there.
    this.defaultChannelTicks = 40;
    this.commitmentLockMs = 15_000;
    this.normalCooldownMs = 5_000;
    this.harshCooldownMs = 30_000;
    this.combatTagDurationMs = 8_000;
    this.chatRateLimitMs = 3_000;
    this.chatStabilityCost = 0.005;
    this.interruptOnDamage = true;
    this.perPlayerDesyncEnabled = true;
    this.allowDuplicateDisguises = true;

    this.illusionEnabled = true;
    this.illusionStartDelayMinSeconds = 30;
    this.illusionStartDelayMaxSeconds = 120;
    this.illusionStopDelayMinSeconds = 30;
    this.illusionStopDelayMaxSeconds = 120;
  }

  public void initialize(PacketManager packetManager) {
    this.packetManager = packetManager;
    loadConfig();

    // Load active combat tags from database
    try {
      com.pelravo.identitymimic.database.PlayerDataDatabase db = plugin.getCoreManager().getPlayerDataDatabase();
      if (db != null) {
        Map<UUID, Long> activeTags = db.loadActiveCombatTags();
        // Stored expiries are absolute, so a tag keeps counting down across a restart; one already
        // expired is dropped on its first isCombatTagged check.
        combatTags.putAll(activeTags);
        if (!activeTags.isEmpty()) {
          plugin.getLogger().info("§a✓ Loaded " + activeTags.size() + " active combat tag(s) from database");
        }
      }
    } catch (Exception e) {
      // A failed load leaves no tags restored and initialization carries on with the disguise load
      // below.
      plugin.getLogger().warning("Failed to load active combat tags from database: " + e.getMessage());
    }

    // Load active disguise sessions from database
    try {
      com.pelravo.identitymimic.database.DatabaseManager db = plugin.getCoreManager().getDatabaseManager();
      if (db != null && db.getDisguiseDatabase() != null) {
        Map<UUID, DisguiseSession> loadedDisguises = db.getDisguiseDatabase().loadAllActiveDisguises();
        if (loadedDisguises != null) {
          // Restored sessions are only put back in the map; no packets, clones or illusion tasks
          // are created here, and onPlayerJoin reapplies the visuals and registers the conflict
          // session when the owner connects.
          activeSessions.putAll(loadedDisguises);
          if (!loadedDisguises.isEmpty()) {
            plugin.getLogger().info("§a✓ Loaded " + loadedDisguises.size() + " active disguise session(s) from database");
          }
        }
      }
    } catch (Exception e) {
      plugin.getLogger().warning("Failed to load active disguise sessions from database: " + e.getMessage());
    }

    plugin.getLogger().info("§a✓ DisguiseManager initialized");
  }

  private void loadConfig() {
    FileConfiguration config = plugin.getConfigManager().getConfig("config.yml");
    // Ticks, 20 per second; the default 40 is two seconds for a COMMON identity.
    this.defaultChannelTicks = config.getInt("disguise.mechanics.channel-time", 40);
    // Config gives whole seconds; 15 becomes 15_000 ms.
    this.commitmentLockMs = config.getInt("disguise.mechanics.commitment-lock", 15) * 1000;
    this.interruptOnDamage = config.getBoolean("disguise.mechanics.interrupt-on-damage", true);
    this.perPlayerDesyncEnabled = config.getBoolean("disguise.mechanics.per-player-desync", true);
    this.allowDuplicateDisguises = config.getBoolean("disguise.mechanics.allow-duplicate-disguises", false);
    this.combatTagDurationMs = config.getInt("anti-exploit.combat-tag-duration", 8) * 1000;
    // 1000L widens to long before the multiply, matching the long field.
    this.chatRateLimitMs = config.getInt("anti-exploit.chat-rate-limit", 3) * 1000L;
    this.chatStabilityCost = config.getDouble("anti-exploit.chat-stability-cost", 0.005);
    this.illusionEnabled = config.getBoolean("disguise.mechanics.join-leave-illusion.enabled", true);
    
    int baseStart = config.getInt("disguise.mechanics.join-leave-illusion.leave-delay", 60);
    // A missing min or max key is derived from the single base delay: base 60 gives a 30 to 120
    // second window. An explicit key overrides only its own side.
    this.illusionStartDelayMinSeconds = config.getInt("disguise.mechanics.join-leave-illusion.leave-delay-min", baseStart / 2);
    this.illusionStartDelayMaxSeconds = config.getInt("disguise.mechanics.join-leave-illusion.leave-delay-max", baseStart * 2);
    
    // Same derivation for the delay after a stop: base 60 gives 30 to 120 seconds.
    int baseStop = config.getInt("disguise.mechanics.join-leave-illusion.leave-delay-after-stop", 60);
    this.illusionStopDelayMinSeconds = config.getInt("disguise.mechanics.join-leave-illusion.leave-delay-after-stop-min", baseStop / 2);
    this.illusionStopDelayMaxSeconds = config.getInt("disguise.mechanics.join-leave-illusion.leave-delay-after-stop-max", baseStop * 2);
  }

  /**
   * Shutdown — safely call server-stop protocol on all active disguises.
   */
  public void shutdown() {
    // Cancel channeling tasks first before changing state
    activeTransitions.values().forEach(t -> t.cancel(BreakReason.SERVER_SHUTDOWN));
    // Cleared after the cancels, so breakDisguise further down finds no transition and runs its
    // full restore path for every remaining session.
    activeTransitions.clear();

    // Save all active combat tags to database before clearing
    try {
      com.pelravo.identitymimic.database.PlayerDataDatabase db = plugin.getCoreManager().getPlayerDataDatabase();
      if (db != null) {
        int savedCount = 0;
        for (Map.Entry<UUID, Long> entry : combatTags.entrySet()) {
          // Only save tags that haven't expired yet
          if (entry.getValue() > System.currentTimeMillis()) {
            db.saveCombatTag(entry.getKey(), entry.getValue());
            // PlayerDataManager.saveAll rewrites the row afterwards from PlayerData, so it carries the tag too.
            plugin.getCoreManager().getPlayerDataManager().getPlayerData(entry.getKey()).setCombatTagExpiry(entry.getValue());
            savedCount++;
          }
        }
        if (savedCount > 0) {
          plugin.getLogger().info("§a✓ Saved " + savedCount + " active combat tag(s) to database");
        }
      }
    } catch (Exception e) {
      plugin.getLogger().warning("Failed to save active combat tags to database: " + e.getMessage());
    }

    // Cancel all pending tab list stop cleanup tasks and immediately clean up residual synthetic players
    for (Map.Entry<UUID, WrappedTask> entry : activeStopTasks.entrySet()) {
      UUID playerUUID = entry.getKey();
      WrappedTask task = entry.getValue();
      if (task != null) {
        task.cancel();
      }
      
      // Immediately remove disguised clones so they do not linger after a reload
      if (packetManager != null) {
        // Recomputed rather than stored: a name-based UUID of the same string is always the same,
        // so every place that builds "synthetic:disguised:" + playerUUID targets the same tab
        // entry. The prefix must stay identical in all of them.
        UUID syntheticB = UUID.nameUUIDFromBytes(("synthetic:disguised:" + playerUUID).getBytes(StandardCharsets.UTF_8));
        for (Player viewer : Bukkit.getOnlinePlayers()) {
          packetManager.removeSyntheticPlayerFromTab(viewer, syntheticB);
        }
      }
    }
    // Decoy tasks are not persisted, so after a restart no decoy clone or delayed fake leave is
    // pending.
    activeStopTasks.clear();
    activeCoExistenceStopSessions.clear();

    // Directly save all active disguise sessions to database on shutdown (synchronous)
    try {
      com.pelravo.identitymimic.database.DatabaseManager db = plugin.getCoreManager().getDatabaseManager();
      if (db != null && db.getDisguiseDatabase() != null) {
        int savedCount = 0;
        for (DisguiseSession session : activeSessions.values()) {
          db.getDisguiseDatabase().saveActiveDisguise(session.getPlayerUUID(), session);
          savedCount++;
        }
        if (savedCount > 0) {
          plugin.getLogger().info("§a✓ Saved " + savedCount + " active disguise session(s) to database on shutdown");
        }
      }
    } catch (Exception e) {
      plugin.getLogger().warning("Failed to save active disguise sessions to database on shutdown: " + e.getMessage());
    }

    // Properly break each active disguise to restore identities as real
    for (DisguiseSession session : activeSessions.values()) {
      // SERVER_SHUTDOWN takes the plain removeDisguise path, without decoys or fake messages.
      breakDisguise(session.getPlayerUUID(), BreakReason.SERVER_SHUTDOWN);
    }
    activeSessions.clear();
    // Cooldowns are memory-only; combat tags are the only timer saved.
    disguiseCooldowns.clear();
    plugin.getLogger().info("§c✗ DisguiseManager shut down — all sessions cleared");
  }

  // ===== ACTIVATION =====

  /**
   * Begin disguise activation for a player with a given identity.
   * This does NOT immediately set them as disguised — it starts the channeling period.
   *
   * @param player   The player initiating the disguise.
   * @param identity The identity to manifest.
   * @return The DisguiseSession, or null if activation failed
   *         pre-channel.
   */
  public synchronized DisguiseSession startDisguise(Player player, Identity identity) {
    UUID playerUUID = player.getUniqueId();

    // Cancel pending stop cleanup task if they are switching identities/morphing quickly
    WrappedTask pendingStopTask = activeStopTasks.remove(playerUUID);
    // Runs before any check, so even a rejected activation ends a pending decoy and removes its
    // clone at once, skipping its delayed fake leave.
    if (pendingStopTask != null) {
      pendingStopTask.cancel();
      activeCoExistenceStopSessions.remove(playerUUID);
      // Immediately remove their second synthetic clone from Tab list if they switch
      if (packetManager != null) {
        UUID disguiseSyntheticB = UUID.nameUUIDFromBytes(("synthetic:disguised:" + playerUUID).getBytes(StandardCharsets.UTF_8));
        for (Player viewer : Bukkit.getOnlinePlayers()) {
          packetManager.removeSyntheticPlayerFromTab(viewer, disguiseSyntheticB);
        }
      }
    }

    // ── Pre-channeling Checks ───────────────────────────────────────────

    // Combat tag check
    if (isCombatTagged(playerUUID)) {
      TextUtils.sendWarningMessage(player, "You cannot transform while in combat!");
      player.playSound(player.getLocation(), Sound.BLOCK_CHEST_LOCKED, 1.0f, 0.5f);
      return null;
    }

    // Already disguised check (switching is allowed once the commitment lock has expired)
    if (activeSessions.containsKey(playerUUID)) {
      if (!canSwitchIdentity(playerUUID)) {
        DisguiseSession current = activeSessions.get(playerUUID);
        // Division truncates: 14_999 ms left shows as "14s remaining".
        long remainingMs = current.getCommitmentLockExpiresAt() - System.currentTimeMillis();
        TextUtils.sendWarningMessage(player, "The soul bond is still cooling down! &7(" + (remainingMs / 1000L)
            + "s remaining)");
        player.playSound(player.getLocation(), Sound.BLOCK_CHEST_LOCKED, 1.0f, 0.5f);
        return null;
      }
      // Seamlessly stop current disguise before applying the new one
      TextUtils.sendPremiumMessage(player, "&b&lMORPHING... &7The soul shifts into a new form.");
      // breakDisguise may set a cooldown for this stop, and the cooldown check below runs after
      // it, so that cooldown can reject this same activation.
      stopDisguise(player);
    }

    // Already channeling
    if (activeTransitions.containsKey(playerUUID)) {
      TextUtils.sendWarningMessage(player, "You are already channeling a transformation!");
      return null;
    }

    // Cooldown check
    if (isOnCooldown(playerUUID)) {
      TextUtils.sendWarningMessage(player, "Disguise on cooldown! &7(" + getCooldownRemainingSeconds(playerUUID) + "s remaining)");
      return null;
    }

    // Identity usability check
    if (identity == null || !identity.isUsable()) {
      TextUtils.sendWarningMessage(player, "This identity is not usable!");
      return null;
    }

    if (identity.isExpired()) {
      TextUtils.sendWarningMessage(player, "This identity has expired!");
      return null;
    }

    // Min stability check — below 10% the identity cannot be used
    if (identity.getStability() < 0.1) {
      TextUtils.sendWarningMessage(player, "Identity stability too low to transform! &7(Need ≥10%)");
      return null;
    }

    // Duplicate identity check
    if (isIdentityInUse(identity.getId())) {
      // isIdentityInUse counts only ACTIVE sessions, so a player still channeling the same
      // identity does not block this one.
      if (!allowDuplicateDisguises) {
        TextUtils.sendWarningMessage(player, "This identity is currently in use by another player!");
        return null;
      }
      // If duplicates are allowed, log it to the console for administrative auditing
      String otherPlayers = activeSessions.values().stream()
          .filter(s -> s.getActiveIdentityUUID().equals(identity.getId()) && s.getState() == DisguiseState.ACTIVE)
          .map(s -> Bukkit.getPlayer(s.getPlayerUUID()))
          .filter(java.util.Objects::nonNull)
          .map(Player::getName)
          .collect(java.util.stream.Collectors.joining(", "));
      
      plugin.getLogger().info("[DISGUISE] Duplicate disguise allowed for player " + player.getName() + 
          " with identity UUID " + identity.getId() + " (already active on: " + otherPlayers + ")");
    }

    // ── Create Session ──────────────────────────────────────────────────

    int channelTicks = getChannelTicksForTier(identity.getTier());
    Location loc = player.getLocation();

    DisguiseSession session = new DisguiseSession(
        playerUUID,
        player.getName(),
        identity.getId(),
        identity.getEffectiveName(),
        channelTicks,
        loc.getX(), loc.getY(), loc.getZ());
    session.setCurrentStability(identity.getStability());

    // From here on getSession and hasActiveDisguises see the session, even while it is still
    // channeling.
    activeSessions.put(playerUUID, session);

    // Create and start the channeling task
    DisguiseTransition transition = new DisguiseTransition(plugin, this, session, player);
    // Registered before start() so the transition's completion or failure callback finds and
    // removes its own entry.
    activeTransitions.put(playerUUID, transition);
    transition.start();

    return session;
  }

  /**
   * Channeling time by identity tier.
   * Higher tier = slightly longer channel (rarer identities need more
   * concentration).
   */

  private int getChannelTicksForTier(com.pelravo.identitymimic.identity.IdentityTier tier) {
    // Switch expression over the enum: a new tier will not compile until it gets a case here, and
    // a null tier throws NullPointerException. With the default 40 ticks: COMMON 40, RARE 50,
    // ANCIENT 60, CELESTIAL 80. The casts truncate, so a base of 30 gives RARE 37.
    return switch (tier) {
      case COMMON -> defaultChannelTicks;
      case RARE -> (int) (defaultChannelTicks * 1.25);
      case ANCIENT -> (int) (defaultChannelTicks * 1.5);
      case CELESTIAL -> defaultChannelTicks * 2;
    };
  }

  // ===== CHANNELING CALLBACKS (called by DisguiseTransition) =====

  /**
   * Called by DisguiseTransition when channeling completes successfully.
   * Session becomes ACTIVE.
   */
  void onChannelingComplete(DisguiseSession session, Player player) {

    UUID playerUUID = session.getPlayerUUID();
    String originalName = session.getOriginalPlayerName();

    // Capture original skin and ping before we change the profile
    WrappedGameProfile originalProfile = null;
    try {
      // Captured before applySelfView changes the profile; a failure leaves the original skin null
      // instead of aborting activation.
      originalProfile = WrappedGameProfile.fromPlayer(player);
    } catch (Throwable ignored) {}
    String origSkinVal = null;
    String origSkinSig = null;
    if (originalProfile != null) {
      // Only the first textures property is kept; with none, value and signature stay null.
      WrappedSignedProperty texturesProp = originalProfile.getProperties().get("textures").stream().findFirst().orElse(null);
      origSkinVal = texturesProp != null ? texturesProp.getValue() : null;
      origSkinSig = texturesProp != null ? texturesProp.getSignature() : null;
    }
    // Ping and game mode are used only for the original-name clone below and are not stored, so
    // onPlayerJoin sends fixed values to late joiners.
    int origPing = PingUtil.getPing(player);
    GameMode origGameMode = player.getGameMode();

    // Capture real state to session
    session.setOriginalSkinValue(origSkinVal);
    session.setOriginalSkinSignature(origSkinSig);
    session.setOriginalPotionEffects(player.getActivePotionEffects());

    // Transition to ACTIVE
    activeTransitions.remove(playerUUID);
    plugin.getLogger().warning("[DEBUG-DM] onChannelingComplete: Activating session for " + player.getName());
    session.activate(commitmentLockMs);
    
    // Save active disguise session to database
    try {
      com.pelravo.identitymimic.database.DatabaseManager db = plugin.getCoreManager().getDatabaseManager();
      if (db != null) {
        // Saved as soon as the session is live, so a restart or logout can restore it;
        // breakDisguise deletes the row unless the reason is logout or shutdown.
        db.saveActiveDisguiseAsync(playerUUID, session);
      }
    } catch (Exception e) {
      plugin.getLogger().warning("Failed to save active disguise for " + playerUUID + ": " + e.getMessage());
    }

    // Award XP for successful transformation
    plugin.getCoreManager().getProgressionManager().awardXP(player, 100, "Transformation Complete");

    // Look up the identity to apply
    Identity identity = plugin.getIdentityManager().getIdentity(session.getActiveIdentityUUID()).orElse(null);
    if (identity == null) {
      plugin.getLogger().warning("[DM] Identity lost during channeling for " + player.getName());
      // The transition is already removed, so this break runs the full restore path; with the
      // identity gone, the zero-stability penalty there has nothing to change.
      breakDisguise(playerUUID, BreakReason.STABILITY_ZERO);
      return;
    }
    plugin.getCoreManager().getIdentityConflictManager().registerSession(identity.getOriginalPlayerUUID(), playerUUID);

    // Corruption Penalty: Using a corrupted/dangerous identity increases detection
    if (identity.getCorruption() >= 0.9) {
      session.addHeat(80.0);
      TextUtils.sendWarningMessage(player, "&4&lDETECTION SPIKE! &cThe identity you used was corrupted.");
      player.playSound(player.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.5f, 0.5f);
    }

    // Apply self-view
    if (packetManager != null) {
      IdentitySkin skin = packetManager.getSkinCache().getOrFetch(
          identity.getOriginalPlayerName(), identity.getSkin());
      packetManager.applySelfView(player, identity, skin);
    }

    // Illusion Start Task
    if (illusionEnabled && packetManager != null) {
      // Apply the disguise for other players (Tab List, etc.)
      packetManager.applyDisguise(session, player);

      // If no other player is currently visually using this name, broadcast fake join message
      boolean wasDecoyOnline = isNameVisiblyOnline(session.getDisguisedName(), playerUUID);
      cancelStopDecoysForName(session.getDisguisedName());
      if (!wasDecoyOnline) {
        broadcastFakeJoin(session.getDisguisedName(), session.getActiveIdentityUUID(), playerUUID);
        if (plugin.getCoreManager().getDiscordSrvHook() != null) {
          plugin.getCoreManager().getDiscordSrvHook().sendFakeJoinToDiscord(session.getDisguisedName(), session.getActiveIdentityUUID());
        }
      }

      // Add a synthetic clone Player A so they see their original name in the tab list
      UUID syntheticA = UUID.nameUUIDFromBytes(("synthetic:original:" + playerUUID).getBytes(StandardCharsets.UTF_8));
      // Recorded before the clones are sent, so isNameVisiblyOnline and joining viewers treat the
      // original name as present until the start task removes it.
      activeSyntheticUUIDs.put(playerUUID, syntheticA);
      for (Player viewer : Bukkit.getOnlinePlayers()) {
        packetManager.addSyntheticPlayerToTab(viewer, syntheticA, originalName, origSkinVal, origSkinSig, origPing, origGameMode);
      }

      // Randomize seconds between start delay min and max
      int minSec = Math.max(1, illusionStartDelayMinSeconds);
      // Min is at least 1 and max never below min; a misordered config such as min 90, max 30
      // yields a fixed 90 seconds.
      int maxSec = Math.max(minSec, illusionStartDelayMaxSeconds);
      // Inclusive range: Math.random() is in [0,1), so times (max - min + 1), truncated, gives 0
      // to max - min. With 30 and 120 the delay is 30 to 120 seconds.
      int randomSeconds = minSec + (int) (Math.random() * (maxSec - minSec + 1));
      // 20 ticks per second; 120 seconds is 2400 ticks.
      long delayTicks = randomSeconds * 20L;

      WrappedTask startTask = AsyncTask.runSyncDelayed(plugin, () -> {
        // Cleared first so a later break does not try to cancel a task that has already run.
        session.setIllusionStartTask(null);
        
        // Remove synthetic Player A clone from Tab list for all viewers
        UUID syntheticId = activeSyntheticUUIDs.remove(playerUUID);
        if (syntheticId != null) {
          for (Player viewer : Bukkit.getOnlinePlayers()) {
            packetManager.removeSyntheticPlayerFromTab(viewer, syntheticId);
          }
        }

        // Only broadcast fake quit of original name if no one else is currently actually using that name
        if (!isNameVisiblyOnline(originalName, playerUUID)) {
          // The fake leave carries the player's real UUID, not the identity's.
          broadcastFakeLeave(originalName, player.getUniqueId(), playerUUID);

          // Discord integration hook
          if (plugin.getCoreManager().getDiscordSrvHook() != null) {
            plugin.getCoreManager().getDiscordSrvHook().sendFakeQuitToDiscord(originalName, player.getUniqueId());
          }
        }
        
        // The task holds the Player captured at activation; the online check skips the effects
        // after a logout.
        if (player.isOnline()) {
          // Natural vanishing effect on the player themselves
          player.getWorld().spawnParticle(Particle.PORTAL, player.getLocation().add(0, 1, 0), 20, 0.3, 0.5, 0.3, 0.1);
          player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
        }
      }, delayTicks);
      // The handle lets a quick stop cancel this task before the fake leave of the real name goes
      // out.
      session.setIllusionStartTask(startTask);
    } else if (packetManager != null) {
      // Without the illusion only the disguise packets are applied: no fake join, clone or delayed
      // leave.
      packetManager.applyDisguise(session, player);
    }

    // Record identity usage
    identity.recordUsage("Disguise activated");

    TextUtils.sendPremiumMessage(player, "You are now disguised as &f&l" + session.getDisguisedName() + "&a!");
    TextUtils.sendPremiumMessage(player, "&7Commitment lock: &e" + (commitmentLockMs / 1000)
        + "s &7— you cannot switch identities yet.");

    DebugLogger.log("Disguise", String.format("&a[Disguise] &f%s is now &bDISGUISED &fas &e%s",
        player.getName(), session.getDisguisedName()));
  }

  /**
   * Called by DisguiseTransition when channeling fails (damage interrupt, logout,
   * etc.).
   */
  void onChannelingFailed(DisguiseSession session, Player player, BreakReason reason) {
    UUID playerUUID = session.getPlayerUUID();
    // The session never reached ACTIVE, so it is dropped rather than broken, and it was never
    // saved to the database.
    activeTransitions.remove(playerUUID);
    activeSessions.remove(playerUUID);

    // A fixed 3-second cooldown follows, whatever the reason and whatever the configured
    // cooldowns.
    plugin.getLogger().warning("[DEBUG-DM] onChannelingFailed: Interrupted " + player.getName() + " Reason: " + reason);

    // Apply a short cooldown on interrupted channeling to prevent spam
    applyCooldown(playerUUID, 3000);

    DebugLogger.log("Disguise", String.format("&c[Disguise] &f%s channeling &lFAILED&r&f: &7%s",
        player.getName(), reason));
  }

  // ===== MANUAL STOP =====

  public void stopDisguise(Player player) {
    breakDisguise(player.getUniqueId(), BreakReason.MANUAL_STOP);
  }

  /**
   * Identical to a manual stop, cooldown and illusion included.
   */
  public void forceReemerge(Player player) {
    stopDisguise(player);
  }

  // ===== DISGUISE BREAK =====

  /**
   * Core break logic. Handles all break reasons uniformly.
   * Restoring the player to their original state is the priority — always.
   */
  public void breakDisguise(UUID playerUUID, BreakReason reason) {
    // Always remove from active sessions immediately to prevent re-entrant break
    DisguiseSession session = activeSessions.remove(playerUUID);
    
    // Clear any pending decoy clean-up task and its clone
    WrappedTask pendingStopTask = activeStopTasks.remove(playerUUID);
    // The decoy cleanup and the database delete below run even when no session exists, so a bare
    // break call clears a leftover decoy or stored row.
    if (pendingStopTask != null) {
      pendingStopTask.cancel();
      activeCoExistenceStopSessions.remove(playerUUID);
      if (packetManager != null) {
        UUID disguiseSyntheticB = UUID.nameUUIDFromBytes(("synthetic:disguised:" + playerUUID).getBytes(StandardCharsets.UTF_8));
        for (Player viewer : Bukkit.getOnlinePlayers()) {
          packetManager.removeSyntheticPlayerFromTab(viewer, disguiseSyntheticB);
        }
      }
    }
    
    // Logout and shutdown keep the stored session so it can be reloaded; every other reason
    // deletes it.
    if (reason != BreakReason.SERVER_SHUTDOWN && reason != BreakReason.PLAYER_LOGOUT) {
      try {
        com.pelravo.identitymimic.database.DatabaseManager db = plugin.getCoreManager().getDatabaseManager();
        if (db != null) {
          db.deleteActiveDisguiseAsync(playerUUID);
        }
      } catch (Exception e) {
        plugin.getLogger().warning("Failed to delete active disguise for " + playerUUID + ": " + e.getMessage());
      }
    }
    
    // Without a session nothing further happens: no cooldown, message, penalty or XP.
    if (session == null) return;
    plugin.getIdentityManager().getIdentity(session.getActiveIdentityUUID()).ifPresent(identity ->
        plugin.getCoreManager().getIdentityConflictManager().unregisterSession(identity.getOriginalPlayerUUID(), playerUUID));

    // Cancel channeling if still in progress
    DisguiseTransition transition = activeTransitions.remove(playerUUID);
    // A transition that is no longer active falls through and is broken like a live session.
    if (transition != null && transition.isActive()) {
      transition.cancel(reason);
      // onChannelingFailed will have handled cleanup
      return;
    }

    Player player = Bukkit.getPlayer(playerUUID);
    
    // Offline players skip usage recording, name reset, decoys and effects; they still get
    // removeDisguise and the cooldown below.
    if (player != null && player.isOnline()) {
      // ── SPECIAL LOGIC: MANUAL_STOP Join/Leave Illusion (Co-existence) ──
      boolean isGracefulExit = (reason == BreakReason.MANUAL_STOP || reason == BreakReason.IDENTITY_EXPIRED) && illusionEnabled;
      
      if (isGracefulExit) {
          // Cancel pending start leave task if they toggled instantly
          cancelIllusionStart(session);

          // 1. End the session
          session.breakDisguise();

          // 2. Tally usage time and record usage
          plugin.getIdentityManager().getIdentity(session.getActiveIdentityUUID()).ifPresent(identity -> {
            identity.addUsageTime(session.getActiveDurationMs());
            identity.recordUsage("Disguise ended: " + reason.name());
          });

          // 3. Reset nametag/local display name
          player.setDisplayName(session.getOriginalPlayerName());
          player.setPlayerListName(session.getOriginalPlayerName());

          // 4. Remove disguised skin/name packets
          if (packetManager != null) {
            packetManager.removeDisguise(session, playerUUID);
          }

          // 5. Broadcast fake join message for the real name only if no one else is currently using that name
          String realName = session.getOriginalPlayerName();
          if (!isNameVisiblyOnline(realName, playerUUID)) {
            broadcastFakeJoin(realName, player.getUniqueId(), playerUUID);
            if (plugin.getCoreManager().getDiscordSrvHook() != null) {
              plugin.getCoreManager().getDiscordSrvHook().sendFakeJoinToDiscord(realName, player.getUniqueId());
            }
          }

          // 6. Portal particles and Enderman teleport sound
          player.getWorld().spawnParticle(Particle.PORTAL, player.getLocation().add(0, 1, 0), 20, 0.3, 0.5, 0.3, 0.1);
          player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);

          // 7. Check if disguised alias is visibly online. If NO, show a decoy clone until a delayed leave.
          boolean shouldSpawnDecoy = !isNameVisiblyOnline(session.getDisguisedName(), playerUUID);
          
          // Build the disguised decoy clone so it appears immediately in the Tab Menu
          UUID disguiseSyntheticB = UUID.nameUUIDFromBytes(("synthetic:disguised:" + playerUUID).getBytes(StandardCharsets.UTF_8));
          Identity identity = plugin.getIdentityManager().getIdentity(session.getActiveIdentityUUID()).orElse(null);
          
          if (identity != null && packetManager != null && shouldSpawnDecoy) {
            IdentitySkin skin = packetManager.getSkinCache().getOrFetch(identity.getOriginalPlayerName(), identity.getSkin());
            String skinVal = skin != null ? skin.getSkinValue() : null;
            String skinSig = skin != null ? skin.getSkinSignature() : null;
            int ping = PingUtil.getPing(player);

            // Add the disguised decoy clone to the Tab List for all players instantly!
            for (Player viewer : Bukkit.getOnlinePlayers()) {
              // Unlike the branch for other reasons, this decoy is also sent to the player.
              packetManager.addSyntheticPlayerToTab(viewer, disguiseSyntheticB, 
                  identity.getOriginalPlayerName(),
                  session.getDisguisedName(), skinVal, skinSig, ping, player.getGameMode());
            }

            // Randomize seconds between stop delay min and max
            int stopMin = Math.max(1, illusionStopDelayMinSeconds);
            // Same clamping as the start delay: 30 and 120 give 30 to 120 seconds.
            int stopMax = Math.max(stopMin, illusionStopDelayMaxSeconds);
            int randomStopSeconds = stopMin + (int) (Math.random() * (stopMax - stopMin + 1));
            long stopDelayTicks = randomStopSeconds * 20L;
            WrappedTask stopTask = AsyncTask.runSyncDelayed(plugin, () -> {
              // Removed at the start of the run so the maps already show no pending decoy while
              // the fake leave is decided.
              activeStopTasks.remove(playerUUID);
              activeCoExistenceStopSessions.remove(playerUUID);
              
              // Broadcast delayed fake leave message for the disguised name only if no one else is currently using that name
              if (!isNameVisiblyOnline(session.getDisguisedName(), playerUUID)) {
                // The fake leave uses the identity UUID, matching the fake join sent at
                // activation.
                broadcastFakeLeave(session.getDisguisedName(), session.getActiveIdentityUUID(), playerUUID);

                // Discord integration hook
                if (plugin.getCoreManager().getDiscordSrvHook() != null) {
                  plugin.getCoreManager().getDiscordSrvHook().sendFakeQuitToDiscord(session.getDisguisedName(), session.getActiveIdentityUUID());
                }
              }
              
              // Remove the decoy clone for everyone, including them
              for (Player viewer : Bukkit.getOnlinePlayers()) {
                packetManager.removeSyntheticPlayerFromTab(viewer, disguiseSyntheticB);
              }
            }, stopDelayTicks);
            session.setIllusionStopTask(stopTask);
            
            // Register these tasks so they can be instantly cleared if they rejoin earlier
            activeStopTasks.put(playerUUID, stopTask);
            activeCoExistenceStopSessions.put(playerUUID, session);
          }
        } else {
          // Standard default break logic for all other break reasons (Death, Logout, Shutdown, Stability breakdown)
          session.breakDisguise();
          // Both delayed tasks are cancelled before the clones are removed, so no fake join or
          // leave fires later for this session.
          if (session.getIllusionStartTask() != null) {
            session.getIllusionStartTask().cancel();
            session.setIllusionStartTask(null);
          }
          if (session.getIllusionStopTask() != null) {
            session.getIllusionStopTask().cancel();
            session.setIllusionStopTask(null);
          }

          // Clean up synthetic A if it's active
          UUID syntheticA = activeSyntheticUUIDs.remove(playerUUID);
          if (syntheticA != null && packetManager != null) {
            for (Player viewer : Bukkit.getOnlinePlayers()) {
              packetManager.removeSyntheticPlayerFromTab(viewer, syntheticA);
            }
          }

          // Clean up synthetic B
          UUID syntheticB = UUID.nameUUIDFromBytes(("synthetic:disguised:" + playerUUID).getBytes(StandardCharsets.UTF_8));
          // Sent to every viewer even when no decoy exists.
          if (packetManager != null) {
            for (Player viewer : Bukkit.getOnlinePlayers()) {
              packetManager.removeSyntheticPlayerFromTab(viewer, syntheticB);
            }
          }

          // Record identity usage
          plugin.getIdentityManager().getIdentity(session.getActiveIdentityUUID()).ifPresent(identity -> {
            identity.addUsageTime(session.getActiveDurationMs());
            identity.recordUsage("Disguise ended: " + reason.name());
          });

          // Reset player display (restore real name)
          player.setDisplayName(session.getOriginalPlayerName());
          player.setPlayerListName(session.getOriginalPlayerName());

          // ── SPECIAL LOGIC: PLAYER_LOGOUT Disappears from Tab List immediately ──
          if (reason != BreakReason.PLAYER_LOGOUT && reason != BreakReason.SERVER_SHUTDOWN && !reason.isHarshBreak() && reason != BreakReason.ENERGY_DEPLETED) {
            if (packetManager != null) {
              packetManager.removeDisguise(session, playerUUID);
            }

            // Keep a temporary synthetic clone of the player under their DISGUISED name in the Tab List for everyone except themselves
            UUID disguiseSyntheticB = UUID.nameUUIDFromBytes(("synthetic:disguised:" + playerUUID).getBytes(StandardCharsets.UTF_8));
            Identity identity = plugin.getIdentityManager().getIdentity(session.getActiveIdentityUUID()).orElse(null);
            if (identity != null) {
              IdentitySkin skin = packetManager.getSkinCache().getOrFetch(identity.getOriginalPlayerName(), identity.getSkin());
              String skinVal = skin != null ? skin.getSkinValue() : null;
              String skinSig = skin != null ? skin.getSkinSignature() : null;
              int ping = PingUtil.getPing(player);
              for (Player viewer : Bukkit.getOnlinePlayers()) {
                // The player is skipped, so only others see this decoy.
                if (viewer.getUniqueId().equals(playerUUID)) continue;
                packetManager.addSyntheticPlayerToTab(viewer, disguiseSyntheticB, 
                    identity.getOriginalPlayerName(),
                    session.getDisguisedName(), skinVal, skinSig, ping, player.getGameMode());
              }
            }

            // Randomize seconds between stop delay min and max
            int stopMin = Math.max(1, illusionStopDelayMinSeconds);
            // Same clamped window as the start delay.
            int stopMax = Math.max(stopMin, illusionStopDelayMaxSeconds);
            int randomStopSeconds = stopMin + (int) (Math.random() * (stopMax - stopMin + 1));
            long stopDelayTicks = randomStopSeconds * 20L;
            WrappedTask stopTask = AsyncTask.runSyncDelayed(plugin, () -> {
              activeStopTasks.remove(playerUUID);
              activeCoExistenceStopSessions.remove(playerUUID);

              // Broadcast fake leave message for the disguised name after delay, ONLY if no other player is VISIBLY using that name!
              if (!isNameVisiblyOnline(session.getDisguisedName(), playerUUID)) {
                broadcastFakeLeave(session.getDisguisedName(), session.getActiveIdentityUUID(), playerUUID);

                // Discord integration hook
                if (plugin.getCoreManager().getDiscordSrvHook() != null) {
                  plugin.getCoreManager().getDiscordSrvHook().sendFakeQuitToDiscord(session.getDisguisedName(), session.getActiveIdentityUUID());
                }
              }
              
              for (Player viewer : Bukkit.getOnlinePlayers()) {
                // Removal mirrors the add and skips the player.
                if (viewer.getUniqueId().equals(playerUUID)) continue;
                packetManager.removeSyntheticPlayerFromTab(viewer, disguiseSyntheticB);
              }
            }, stopDelayTicks);
            session.setIllusionStopTask(stopTask);
            
            // Register these tasks so they can be instantly cleared
            activeStopTasks.put(playerUUID, stopTask);
            activeCoExistenceStopSessions.put(playerUUID, session);
          } else {
            // Standard default break logic for Death, Logout, and Server Shutdown
            if (packetManager != null) {
              // Logout, shutdown, harsh breaks and ENERGY_DEPLETED end with the disguise removed
              // and no decoy or delayed leave.
              packetManager.removeDisguise(session, playerUUID);
            }
          }

          // Harsh break consequences (sounds, particles, public reveal)
          if (reason.isHarshBreak()) {
            player.playSound(player.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.3f, 1.0f);
            // Reverse-implosion: particles scatter outward in random directions
            for (int i = 0; i < 60; i++) {
              // phi = acos(2u - 1) with theta uniform in [0, 2π) spreads directions evenly over a
              // sphere; the factor 0.3 sets one common length.
              double phi   = Math.acos(2 * Math.random() - 1);
              double theta = 2 * Math.PI * Math.random();
              double vx = Math.sin(phi) * Math.cos(theta) * 0.3;
              double vy = Math.sin(phi) * Math.sin(theta) * 0.3;
              double vz = Math.cos(phi) * 0.3;
              // With count 0, Bukkit reads the offsets as a direction and the last argument as
              // speed, so each particle flies along its own (vx, vy, vz).
              player.getWorld().spawnParticle(Particle.LARGE_SMOKE,
                  player.getLocation().add(0, 1, 0), 0, vx, vy, vz, 0.15);
            }
            player.getWorld().spawnParticle(Particle.FLAME,
                player.getLocation().add(0, 1, 0), 40, 0.4, 0.8, 0.4, 0.05);

            // Thunder and glass-break sounds after 3 ticks
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
              // Runs 3 ticks later; the online check covers a logout in between.
              if (player.isOnline()) {
                player.playSound(player.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.4f, 1.0f);
                player.playSound(player.getLocation(), Sound.BLOCK_GLASS_BREAK, 0.8f, 0.3f);
              }
            }, 3L);

            // Exposure message and title after 5 ticks
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
              // Runs 5 ticks later, after the sounds.
              if (player.isOnline()) {
                // Announce the reveal to nearby players
                broadcastReveal(player, session, reason);
                
                // Send Title to the player
                player.sendTitle("§c§l⚠ EXPOSED ⚠", "", 5, 40, 10);
              }
            }, 5L);
          }
        }
    } else {
      // Player is offline
      if (packetManager != null) {
        packetManager.removeDisguise(session, playerUUID);
      }
    }

    // Apply cooldown on harsh/forced breaks
    int cooldown;
    // With the defaults: harsh 30 s; voluntary with stability above 0.5 none; voluntary above 0.3
    // half of normal, 2.5 s; anything else 5 s. Stability is the session's last recorded value.
    if (reason.isHarshBreak()) {
      cooldown = harshCooldownMs;
    } else if (reason.isVoluntary() && session.getCurrentStability() > 0.5) {
      // Graceful high-stability exit by choice has no cooldown.
      cooldown = 0;
    } else if (reason.isVoluntary() && session.getCurrentStability() > 0.3) {
      cooldown = normalCooldownMs / 2;
    } else {
      cooldown = normalCooldownMs;
    }

    // A zero cooldown leaves any existing cooldown entry untouched.
    if (cooldown > 0) applyCooldown(playerUUID, cooldown);

    // Notify player (if online)
    if (player != null && player.isOnline()) {
      TextUtils.sendPremiumMessage(player, reason.getFormattedMessage());
      if (!reason.isVoluntary()) {
        // Integer division: 2_500 ms shows as "2s".
        TextUtils.sendPremiumMessage(player, "&7Cooldown applied: &e" + (cooldown / 1000) + "s");
      } else {
        player.sendTitle("", TextUtils.color("&7Disguise removed"), 5, 20, 10);
      }
    }

    // Soul Shatter consequence — identity stability drops to zero
    if (reason == BreakReason.STABILITY_ZERO || reason == BreakReason.CORRUPTION_SHATTERED) {
      // Only these two reasons zero the identity's stability.
      Identity identity = plugin.getIdentityManager().getIdentity(session.getActiveIdentityUUID()).orElse(null);
      if (identity != null) {
        identity.setStability(0.0);
      }
    }

    // Reward XP for successful infiltration (if voluntary)
    if (player != null && (reason == BreakReason.MANUAL_STOP || reason == BreakReason.IDENTITY_EXPIRED)) {
       long duration = session.getActiveDuration();
       if (duration > 60000) { // Over 1 minute
          // Whole minutes times 15, capped at 500: 90 s gives 15 XP, 10 min gives 150, and the cap
          // applies from 34 minutes (510 capped to 500).
          int xp = (int)Math.min(500, (duration / 60000) * 15); // 15 XP per min, max 500
          if (xp > 0) plugin.getCoreManager().getProgressionManager().awardXP(player, xp, "Successful Impersonation");
       }
    }

    DebugLogger.log("Disguise", String.format("&c[Disguise] &fDisguise broken for &b%s &fReason: &7%s",
        playerUUID, reason));
  }

  /**
   * Sent only to other players within 50 blocks of the revealed player.
   */
  private void broadcastReveal(Player player, DisguiseSession session, BreakReason reason) {
    String message = "§c§l⚠ §e" + session.getDisguisedName() + " §cwas revealed as §f" + session.getOriginalPlayerName() + "§c!";
    for (Player nearby : Bukkit.getOnlinePlayers()) {
      if (nearby.getUniqueId().equals(player.getUniqueId())) continue;
      // Bukkit's distance throws across worlds, so players elsewhere are skipped first.
      if (nearby.getWorld().equals(player.getWorld()) && nearby.getLocation().distance(player.getLocation()) <= 50) {
        nearby.sendMessage(message);
      }
    }
  }

  // ===== COOLDOWNS =====

  private void applyCooldown(UUID playerUUID, int cooldownMs) {
    // Overwrites any existing cooldown, even a longer one.
    disguiseCooldowns.put(playerUUID, System.currentTimeMillis() + cooldownMs);
  }

  public boolean isOnCooldown(UUID playerUUID) {
    Long expires = disguiseCooldowns.get(playerUUID);
    if (expires == null)
      return false;
    // Expired entries are removed lazily on this check.
    if (System.currentTimeMillis() >= expires) {
      disguiseCooldowns.remove(playerUUID);
      return false;
    }
    return true;
  }

  public int getCooldownRemainingSeconds(UUID playerUUID) {
    Long expires = disguiseCooldowns.get(playerUUID);
    if (expires == null)
      return 0;
    long remaining = expires - System.currentTimeMillis();
    // Rounds up: 1 ms left shows 1 s, 1_500 ms shows 2 s.
    return remaining > 0 ? (int) Math.ceil(remaining / 1000.0) : 0;
  }

  // ===== QUERIES =====

  public boolean isDisguised(UUID playerUUID) {
    DisguiseSession session = activeSessions.get(playerUUID);
    // Only ACTIVE counts; a session still channeling is not disguised here.
    return session != null && session.getState() == DisguiseState.ACTIVE;
  }

  public boolean isChanneling(UUID playerUUID) {
    return activeTransitions.containsKey(playerUUID);
  }

  public Optional<DisguiseSession> getSession(UUID playerUUID) {
    return Optional.ofNullable(activeSessions.get(playerUUID));
  }

  public Optional<DisguiseTransition> getActiveTransition(UUID playerUUID) {
    return Optional.ofNullable(activeTransitions.get(playerUUID));
  }

  public Collection<DisguiseSession> getActiveSessions() {
    // Read-only view backed by the live map, so it reflects later additions and removals.
    return Collections.unmodifiableCollection(activeSessions.values());
  }

  public int getActiveDisguiseCount() {
    // Counts only ACTIVE sessions, unlike hasActiveDisguises.
    return (int) activeSessions.values().stream()
        .filter(s -> s.getState() == DisguiseState.ACTIVE)
        .count();
  }

  public boolean canSwitchIdentity(UUID playerUUID) {
    DisguiseSession session = activeSessions.get(playerUUID);
    // No session means there is no lock to wait out.
    if (session == null)
      return true;
    return session.isCommitmentLockExpired();
  }

  public boolean hasActiveDisguises() {
    // Also true while only channeling sessions exist.
    return !activeSessions.isEmpty();
  }

  // Helper to check if identity UUID is currently in use by any player
  public boolean isIdentityInUse(UUID identityUUID) {
    return activeSessions.values().stream()
        .anyMatch(s -> s.getActiveIdentityUUID().equals(identityUUID) && s.getState() == DisguiseState.ACTIVE);
  }

  // ===== COMBAT TAG =====

  public void applyCombatTag(UUID playerUUID) {
    // Every call resets the tag to a full duration from now; 8 s by default.
    combatTags.put(playerUUID, System.currentTimeMillis() + combatTagDurationMs);
  }

  public boolean isCombatTagged(UUID playerUUID) {
    Long expiry = combatTags.get(playerUUID);
    if (expiry == null)
      return false;
    // Expired tags are removed lazily on this check.
    if (System.currentTimeMillis() >= expiry) {
      combatTags.remove(playerUUID);
      return false;
    }
    return true;
  }

  public int getCombatTagRemainingSeconds(UUID playerUUID) {
    Long expiry = combatTags.get(playerUUID);
    if (expiry == null)
      return 0;
    long remaining = expiry - System.currentTimeMillis();
    return remaining > 0 ? (int) Math.ceil(remaining / 1000.0) : 0;
  }

  // ===== CHAT RATE LIMIT =====

  public long getChatRateLimitMs() {
    return chatRateLimitMs;
  }

  public double getChatStabilityCost() {
    return chatStabilityCost;
  }

  // ===== EVENTS =====

  /**
   * Called when a player dies. Forcefully ends any active disguise.
   */
  public void onPlayerDeath(UUID playerUUID) {
    // Channeling also counts; breakDisguise then cancels the transition and returns early.
    if (isDisguised(playerUUID) || isChanneling(playerUUID)) {
      breakDisguise(playerUUID, BreakReason.PLAYER_DEATH);
    }
  }

  /**
   * Called when a player logs out. Cancel channeling or save the active disguise.
   */
  public void onPlayerLogout(UUID playerUUID) {
    // Logout keeps an active disguise: the session stays in the map and is saved, so the next join
    // restores it.
    if (isDisguised(playerUUID)) {
      // Save active disguise session to database before cleanup
      getSession(playerUUID).ifPresent(session -> {
        try {
          com.pelravo.identitymimic.database.DatabaseManager db = plugin.getCoreManager().getDatabaseManager();
          if (db != null) {
            db.saveActiveDisguiseAsync(playerUUID, session);
          }
        } catch (Exception e) {
          plugin.getLogger().warning("Failed to save active disguise on logout for " + playerUUID + ": " + e.getMessage());
        }
      });

      DisguiseTransition transition = activeTransitions.remove(playerUUID);
      if (transition != null && transition.isActive()) {
        transition.cancel(BreakReason.PLAYER_LOGOUT);
      }
    } else if (isChanneling(playerUUID)) {
      // Cancelled here with PLAYER_LOGOUT; breakDisguise below then finds no transition and
      // handles whatever session is left.
      DisguiseTransition transition = activeTransitions.remove(playerUUID);
      if (transition != null && transition.isActive()) {
        transition.cancel(BreakReason.PLAYER_LOGOUT);
      }
      breakDisguise(playerUUID, BreakReason.PLAYER_LOGOUT);
    }
    // Note: Disguise should NOT be auto-broken just for logout — only channeling
  }

  /**
   * Called when a player takes damage. Interrupts channeling if configured.
   */
  public void onPlayerDamage(UUID playerUUID) {
    // When disabled, damage never interrupts channeling.
    if (!interruptOnDamage)
      return;
    DisguiseTransition transition = activeTransitions.get(playerUUID);
    if (transition != null && transition.isActive()) {
      transition.cancelFromDamage();
    }
  }

  /**
   * Called when an identity's stability changes. Checks for auto-breaking.
   */
  public void onStabilityChanged(UUID playerUUID, double newStability) {
    DisguiseSession session = activeSessions.get(playerUUID);
    // Updates for missing or channeling sessions are ignored.
    if (session == null || session.getState() != DisguiseState.ACTIVE)
      return;

    session.setCurrentStability(newStability);
    // StabilityDecayTask copies the identity's stability into the session, so the identity keeps step.
    plugin.getIdentityManager().getIdentity(session.getActiveIdentityUUID())
        .ifPresent(identity -> identity.setStability(newStability));

    DebugLogger.log("Disguise", String.format("&b[Disguise] &fStability update for &b%s&f: &e%.1f%%", playerUUID,
        newStability * 100));

    // Zero or below breaks at once, without glitches or warnings.
    if (newStability <= 0.0) {
      breakDisguise(playerUUID, BreakReason.STABILITY_ZERO);
      return;
    }

    // Deploy visual glitches on the client if stability tier warrants it
    if (packetManager != null && session.getStabilityTier().hasVisibleEffects()) {
      packetManager.sendInstabilityGlitches(session);
    }

    // Action bar stability warning
    Player player = Bukkit.getPlayer(playerUUID);
    if (player != null && player.isOnline()) {
      // Below 0.2 a strong warning, 0.2 up to 0.5 a milder one, 0.5 and above none; 0.15 shows as
      // "15%".
      if (newStability < 0.2) {
        TextUtils.sendActionBar(player, "§c§l⚠ DISGUISE DESTABILIZING! §7"
            + String.format("%.0f%%", newStability * 100) + " stability");
      } else if (newStability < 0.5) {
        TextUtils.sendActionBar(player, "§e⚠ Identity unstable: §7"
            + String.format("%.0f%%", newStability * 100));
      }
    }
  }

  /**
   * Called when an identity expires. Forces break all sessions using that
   * identity.
   */
  public void onIdentityExpired(UUID identityUUID) {
    // breakDisguise removes entries while this loop runs, which the concurrent map's iterator
    // allows.
    for (DisguiseSession session : activeSessions.values()) {
      if (session.getActiveIdentityUUID().equals(identityUUID)) {
        breakDisguise(session.getPlayerUUID(), BreakReason.IDENTITY_EXPIRED);
      }
    }
  }

  /**
   * Called when a player joins the server. Restores the joining player's own disguise,
   * and shows other players' disguises and decoys to the joining player.
   */
  public void onPlayerJoin(Player joiningPlayer) {
    UUID joiningUUID = joiningPlayer.getUniqueId();
    
    // 1. If joining player is disguised, cancel decoy tasks for their disguised name and restore their visuals
    if (activeSessions.containsKey(joiningUUID)) {
      // Any session counts here, channeling or ACTIVE.
      DisguiseSession session = activeSessions.get(joiningUUID);
      joiningPlayer.setDisplayName(session.getDisguisedName());
      joiningPlayer.setPlayerListName(session.getDisguisedName());
      
      plugin.getIdentityManager().getIdentity(session.getActiveIdentityUUID()).ifPresent(identity -> {
        plugin.getCoreManager().getIdentityConflictManager().registerSession(identity.getOriginalPlayerUUID(), joiningUUID);
        if (packetManager != null) {
          IdentitySkin skin = packetManager.getSkinCache().getOrFetch(identity.getOriginalPlayerName(), identity.getSkin());
          packetManager.applySelfView(joiningPlayer, identity, skin);
          packetManager.applyDisguise(session, joiningPlayer);
        }
      });
      
      // True only when a pending decoy task for this name was cancelled; then the name never
      // appeared to leave and no fake join is sent.
      boolean wasDecoyOnline = cancelStopDecoysForName(session.getDisguisedName());
      if (!wasDecoyOnline) {
        broadcastFakeJoin(session.getDisguisedName(), session.getActiveIdentityUUID(), joiningUUID);
        
        // Discord integration hook
        if (plugin.getCoreManager().getDiscordSrvHook() != null) {
          plugin.getCoreManager().getDiscordSrvHook().sendFakeJoinToDiscord(session.getDisguisedName(), session.getActiveIdentityUUID());
        }
      }
    }

    // 2. Send the joining player all currently active disguise packets so they see other disguised players correctly
    for (DisguiseSession session : activeSessions.values()) {
       // The joiner receives only other players' ACTIVE disguises.
       if (session.getState() != DisguiseState.ACTIVE) continue;
       if (session.getPlayerUUID().equals(joiningPlayer.getUniqueId())) continue;
       if (packetManager != null) {
          packetManager.sendDisguiseToViewer(session, joiningPlayer);
       }
    }

    // 3. Register active tab synthetic players (Decoys and Post-decoys) for the joining player so they see all current disguised players in Tab Menu!
    if (illusionEnabled && packetManager != null) {
      // A. Synthetic Clone A (Player's original name until the illusion start delay elapses)
      for (DisguiseSession session : activeSessions.values()) {
        if (session.getState() != DisguiseState.ACTIVE) continue;
        
        UUID playerUUID = session.getPlayerUUID();
        UUID syntheticA = activeSyntheticUUIDs.get(playerUUID);
        if (syntheticA != null) {
          String origName = session.getOriginalPlayerName();
          // Skipped when someone else visibly holds the original name.
          if (!isNameVisiblyOnline(origName, playerUUID)) {
            String skinVal = session.getOriginalSkinValue();
            String skinSig = session.getOriginalSkinSignature();
            // Ping 20 and SURVIVAL are fixed because the values captured at activation are not
            // kept in the session.
            packetManager.addSyntheticPlayerToTab(joiningPlayer, syntheticA, origName, skinVal, skinSig, 20, org.bukkit.GameMode.SURVIVAL);
          }
        }
      }

      // B. Synthetic Clone B (Disguised name AFTER they stopped their disguise but before co-existence stop timer elapses)
      for (DisguiseSession session : activeCoExistenceStopSessions.values()) {
        UUID playerUUID = session.getPlayerUUID();
        // Another holder of the name means no decoy for the joiner.
        if (isNameVisiblyOnline(session.getDisguisedName(), playerUUID)) continue; // Someone's already using this name

        UUID syntheticB = UUID.nameUUIDFromBytes(("synthetic:disguised:" + playerUUID).getBytes(StandardCharsets.UTF_8));
        Identity identity = plugin.getIdentityManager().getIdentity(session.getActiveIdentityUUID()).orElse(null);
        if (identity != null) {
          IdentitySkin skin = packetManager.getSkinCache().getOrFetch(identity.getOriginalPlayerName(), identity.getSkin());
          String skinVal = skin != null ? skin.getSkinValue() : null;
          String skinSig = skin != null ? skin.getSkinSignature() : null;
          packetManager.addSyntheticPlayerToTab(joiningPlayer, syntheticB, identity.getOriginalPlayerName(), session.getDisguisedName(), skinVal, skinSig, 20, org.bukkit.GameMode.SURVIVAL);
        }
      }
    }
  }

  /**
   * Broadcasts a fake join message to all online players and the console.
   */
  public void broadcastFakeJoin(String name, UUID uuid) {
    broadcastFakeJoin(name, uuid, null);
  }

  /**
   * Broadcasts a fake join message to all online players and the console.
   * Uses the Adventure API (Paper) with a safe legacy fallback.
   *
   * @param name             Disguised player name
   * @param uuid             Disguised player UUID
   * @param excludePlayerUUID Currently unused; every online player receives the message
   */
  public void broadcastFakeJoin(String name, UUID uuid, UUID excludePlayerUUID) {
    // Throwable also catches the linkage error raised when the Adventure classes are absent,
    // falling back to plain text.
    try {
      net.kyori.adventure.text.Component nameComponent = net.kyori.adventure.text.Component.text(name)
              .clickEvent(net.kyori.adventure.text.event.ClickEvent.suggestCommand("/tell " + name))
              .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showEntity(
                      net.kyori.adventure.key.Key.key("minecraft:player"), uuid, net.kyori.adventure.text.Component.text(name)))
              .insertion(name);

      // A translatable key lets each client render the join line in its own language; the fallback
      // text is English only.
      net.kyori.adventure.text.Component component = net.kyori.adventure.text.Component
              .translatable("multiplayer.player.joined")
              .color(net.kyori.adventure.text.format.NamedTextColor.YELLOW)
              .args(nameComponent)
              .decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false)
              .decoration(net.kyori.adventure.text.format.TextDecoration.BOLD, false)
              .decoration(net.kyori.adventure.text.format.TextDecoration.UNDERLINED, false)
              .decoration(net.kyori.adventure.text.format.TextDecoration.STRIKETHROUGH, false)
              .decoration(net.kyori.adventure.text.format.TextDecoration.OBFUSCATED, false);

      // Broadcast to all online players
      for (Player player : Bukkit.getOnlinePlayers()) {
        player.sendMessage(component);
      }
      // Also log in the server console
      if (Bukkit.getConsoleSender() != null) {
        Bukkit.getConsoleSender().sendMessage(component);
      }
    } catch (Throwable t) {
      // Safe fallback for legacy Spigot API
      String msg = org.bukkit.ChatColor.YELLOW + name + " joined the game";
      for (Player player : Bukkit.getOnlinePlayers()) {
        player.sendMessage(msg);
      }
      if (Bukkit.getConsoleSender() != null) {
        Bukkit.getConsoleSender().sendMessage(msg);
      }
    }
  }

  /**
   * Broadcasts a fake quit message to all online players and the console.
   */
  public void broadcastFakeLeave(String name, UUID uuid) {
    broadcastFakeLeave(name, uuid, null);
  }

  /**
   * Broadcasts a fake quit message to all online players and the console.
   * Uses the Adventure API (Paper) with a safe legacy fallback.
   *
   * @param name             Disguised player name
   * @param uuid             Disguised player UUID
   * @param excludePlayerUUID Currently unused; every online player receives the message
   */
  public void broadcastFakeLeave(String name, UUID uuid, UUID excludePlayerUUID) {
    try {
      net.kyori.adventure.text.Component nameComponent = net.kyori.adventure.text.Component.text(name)
              .clickEvent(net.kyori.adventure.text.event.ClickEvent.suggestCommand("/tell " + name))
              .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showEntity(
                      net.kyori.adventure.key.Key.key("minecraft:player"), uuid, net.kyori.adventure.text.Component.text(name)))
              .insertion(name);

      // Same structure as the join message, with the left key.
      net.kyori.adventure.text.Component component = net.kyori.adventure.text.Component
              .translatable("multiplayer.player.left")
              .color(net.kyori.adventure.text.format.NamedTextColor.YELLOW)
              .args(nameComponent)
              .decoration(net.kyori.adventure.text.format.TextDecoration.ITALIC, false)
              .decoration(net.kyori.adventure.text.format.TextDecoration.BOLD, false)
              .decoration(net.kyori.adventure.text.format.TextDecoration.UNDERLINED, false)
              .decoration(net.kyori.adventure.text.format.TextDecoration.STRIKETHROUGH, false)
              .decoration(net.kyori.adventure.text.format.TextDecoration.OBFUSCATED, false);

      // Broadcast to all online players
      for (Player player : Bukkit.getOnlinePlayers()) {
        player.sendMessage(component);
      }
      // Also log in the server console
      if (Bukkit.getConsoleSender() != null) {
        Bukkit.getConsoleSender().sendMessage(component);
      }
    } catch (Throwable t) {
      // Safe fallback for legacy Spigot API
      String msg = org.bukkit.ChatColor.YELLOW + name + " left the game";
      for (Player player : Bukkit.getOnlinePlayers()) {
        player.sendMessage(msg);
      }
      if (Bukkit.getConsoleSender() != null) {
        Bukkit.getConsoleSender().sendMessage(msg);
      }
    }
  }

  /**
   * Cancels any active pending decoy stop tasks for identities that share the same name.
   */
  public boolean cancelStopDecoysForName(String disguisedName) {
    // Names compare case-insensitively, as in isNameVisiblyOnline.
    boolean cancelledAny = false;
    List<UUID> toRemove = new ArrayList<>();
    for (Map.Entry<UUID, DisguiseSession> entry : activeCoExistenceStopSessions.entrySet()) {
      if (entry.getValue().getDisguisedName().equalsIgnoreCase(disguisedName)) {
        toRemove.add(entry.getKey());
      }
    }
    // Matches are collected first and removed in a second pass.
    for (UUID uuid : toRemove) {
      WrappedTask task = activeStopTasks.remove(uuid);
      if (task != null) {
        task.cancel();
        // Only a found task counts toward the result; a session entry without one is still
        // removed.
        cancelledAny = true;
      }
      activeCoExistenceStopSessions.remove(uuid);

      // Remove their synthetic decoy player from Tab list for all players instantly!
      if (packetManager != null) {
        UUID syntheticB = UUID.nameUUIDFromBytes(("synthetic:disguised:" + uuid).getBytes(StandardCharsets.UTF_8));
        for (Player viewer : Bukkit.getOnlinePlayers()) {
          packetManager.removeSyntheticPlayerFromTab(viewer, syntheticB);
        }
      }
    }
    return cancelledAny;
  }

  /**
   * Checks if any player (real, disguised, or synthetic) is visibly active in the game using a target name.
   */
  public boolean isNameVisiblyOnline(String targetName, UUID excludeUUID) {
    // 1. Check real online players
    for (Player p : Bukkit.getOnlinePlayers()) {
      // The excluded player is ignored in every check, so their own names, clones and decoys never
      // count.
      if (p.getUniqueId().equals(excludeUUID)) continue;
      if (p.getName().equalsIgnoreCase(targetName)) {
        // A disguised player's real name is hidden, so it does not count here; the original-name
        // clone covers it in the last check.
        if (!isDisguised(p.getUniqueId())) {
          return true; // Someone else has this real name
        }
      }
    }
    // 2. Check other active disguise sessions
    for (DisguiseSession session : activeSessions.values()) {
      if (session.getPlayerUUID().equals(excludeUUID)) continue;
      if (session.getState() == DisguiseState.ACTIVE && session.getDisguisedName().equalsIgnoreCase(targetName)) {
        return true; // Someone else has this disguised name
      }
    }
    // 3. Check other active co-existence stop decoys
    for (DisguiseSession session : activeCoExistenceStopSessions.values()) {
      if (session.getPlayerUUID().equals(excludeUUID)) continue;
      if (session.getDisguisedName().equalsIgnoreCase(targetName)) {
        return true; // Someone else has this synthetic clone name
      }
    }
    // 4. Check synthetic players on Tab List (Player A / original name)
    for (UUID uid : activeSyntheticUUIDs.keySet()) {
      if (uid.equals(excludeUUID)) continue;
      DisguiseSession session = activeSessions.get(uid);
      // Keys are player UUIDs; without a session the name comes from Bukkit's offline player
      // lookup and may be null.
      String origName = session != null ? session.getOriginalPlayerName() : org.bukkit.Bukkit.getOfflinePlayer(uid).getName();
      if (origName != null && origName.equalsIgnoreCase(targetName)) return true;
    }
    return false;
  }

  /**
   * Set a per-player desync: render player A (disguisedPlayer)'s identity as a
   * different skin for viewer B.
   *
   * @param disguisedPlayerUUID  The player using an identity.
   * @param viewerUUID           The player who sees a different version.
   * @param identityUUID         The identity to show to the viewer (can differ
   *                             from actual).
   */
  public void setDesync(UUID disguisedPlayerUUID, UUID viewerUUID, UUID identityUUID) {
    // When disabled, calls are ignored silently.
    if (!perPlayerDesyncEnabled)
      return;
    DisguiseSession session = activeSessions.get(disguisedPlayerUUID);
    if (session == null || session.getState() != DisguiseState.ACTIVE)
      return;
    // Only this viewer gets new packets; everyone else keeps their current view.
    session.setViewerIdentity(viewerUUID, identityUUID);

    // Immediately update packets for the receiving viewer
    Player viewer = Bukkit.getPlayer(viewerUUID);
    if (viewer != null && viewer.isOnline() && packetManager != null) {
      packetManager.sendDisguiseToViewer(session, viewer);
    }
  }

  /**
   * Clear all per-player desync for the disguised player.
   */
  public void clearDesync(UUID disguisedPlayerUUID) {
    DisguiseSession session = activeSessions.get(disguisedPlayerUUID);
    // Clears stored viewer overrides; no packets are sent here.
    if (session != null)
      session.clearAllDesync();
  }

  public double getHeat(Player player) {
    DisguiseSession session = activeSessions.get(player.getUniqueId());
    return session != null ? session.getHeat() : 0.0;
  }

  public void setHeat(Player player, double heat) {
    DisguiseSession session = activeSessions.get(player.getUniqueId());
    if (session != null) {
      session.setHeat(heat);
      // Update glitches if stability tier changed due to heat
      if (packetManager != null && session.getStabilityTier().hasVisibleEffects()) {
        packetManager.sendInstabilityGlitches(session);
      }
    }
  }


  private void DEBUG(String message) {
    if (plugin.getConfigManager().isDebugMode()) {
      plugin.getLogger().info("[DEBUG-DM] " + message);
    }
  }

  // ===== GETTERS =====

  public IdentityMimic getPlugin() {
    return plugin;
  }

  public PacketManager getPacketManager() {
    return packetManager;
  }

  public boolean isPerPlayerDesyncEnabled() {
    return perPlayerDesyncEnabled;
  }

  public int getIllusionStartDelayMinSeconds() {
    return illusionStartDelayMinSeconds;
  }

  public int getIllusionStartDelayMaxSeconds() {
    return illusionStartDelayMaxSeconds;
  }

  public int getIllusionStopDelayMinSeconds() {
    return illusionStopDelayMinSeconds;
  }

  public int getIllusionStopDelayMaxSeconds() {
    return illusionStopDelayMaxSeconds;
  }

  public Map<UUID, DisguiseSession> getActiveCoExistenceStopSessions() {
    // Returns the live map, not a copy; changes through it act on this manager directly.
    return activeCoExistenceStopSessions;
  }

  public Map<UUID, WrappedTask> getActiveStopTasks() {
    return activeStopTasks;
  }

  /**
   * Cancels a pending illusion start task, so the real name's fake leave is not announced, and
   * removes the real-name tab clone that task would have removed.
   */
  public void cancelIllusionStart(DisguiseSession session) {
    if (session.getIllusionStartTask() != null) {
      session.getIllusionStartTask().cancel();
      session.setIllusionStartTask(null);
      UUID syntheticId = activeSyntheticUUIDs.remove(session.getPlayerUUID());
      if (syntheticId != null && packetManager != null) {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
          packetManager.removeSyntheticPlayerFromTab(viewer, syntheticId);
        }
      }
    }
  }
  /**
   * Backed by a concurrent map, so add, remove and contains are allowed from any thread.
   */
  private final java.util.Set<UUID> chatSpoofBypass = java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());

  public void addChatSpoofBypass(UUID uuid) {
    chatSpoofBypass.add(uuid);
  }

  public boolean shouldBypassChatSpoof(UUID uuid) {
    return chatSpoofBypass.contains(uuid);
  }

  public void removeChatSpoofBypass(UUID uuid) {
    chatSpoofBypass.remove(uuid);
  }
}
