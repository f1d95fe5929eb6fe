package com.pelravo.identitymimic.stability;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.disguise.DisguiseManager;
import com.pelravo.identitymimic.disguise.DisguiseSession;
import com.pelravo.identitymimic.disguise.DisguiseState;
import com.pelravo.identitymimic.folialib.wrapper.task.WrappedTask;
import com.pelravo.identitymimic.identity.Identity;
import com.pelravo.identitymimic.util.AsyncTask;
import com.pelravo.identitymimic.util.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Background task that manages various stability-related processes:
 * 1. Energy recharge for online players
 * 2. Stability decay of disguised players
 * 3. Heat decay and high-heat effects
 * <p>
 * DisguiseManager.onStabilityChanged processes the resulting stability changes.
 */
public class StabilityDecayTask implements Runnable {

    private final IdentityMimic plugin;
    private final DisguiseManager disguiseManager;
    private double baseDecayRate;  // per second, loaded from config
    private static final long TICK_INTERVAL = 20L; // run every 1 second (20 ticks)
    private WrappedTask task;
    private long tickCount = 0;

    // CHAOS SYSTEM
    private final Map<UUID, Long> silenceExpiry = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> pendingBurst = new ConcurrentHashMap<>();

    public StabilityDecayTask(IdentityMimic plugin, DisguiseManager disguiseManager) {
        this.plugin = plugin;
        this.disguiseManager = disguiseManager;
    }

    /**
     * Starts the periodic stability decay task.
     */
    public void start() {
        // Load rate from stability.system config
        baseDecayRate = plugin.getConfigManager().getConfig("config.yml")
                .getDouble("stability.system.decay-rate", 0.005) / 5.0; // Scale per second

        // The first delay and the period are both 20 ticks, so the first run comes one second
        // after start.
        task = AsyncTask.runSyncRepeating(plugin, this, TICK_INTERVAL, TICK_INTERVAL);
        plugin.getLogger().info("§a✓ StabilityDecayTask started (interval: 1s)");
    }

    /**
     * Stops the task.
     */
    public void stop() {
        // Calling stop before start, or twice, does nothing.
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    @Override
    public void run() {
        // Counts runs, one per second, so the modulo checks below (%2, %5, %10, %20, %40) mean
        // seconds. The counter is shared by all sessions, so every player's periodic effects fire
        // in the same run.
        tickCount++;

        // 1. Tick energy for ALL online players (Recharge)
        if (plugin.getCoreManager() != null && plugin.getCoreManager().getEnergyManager() != null) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Each player gets a separate try, so one failure does not stop recharge for the
                // rest. Errors are dropped unless debug mode is on.
                try {
                    plugin.getCoreManager().getEnergyManager().tickEnergy(player);
                } catch (Exception e) {
                    if (plugin.getConfigManager().isDebugMode()) {
                        plugin.getLogger().warning("[STABILITY] Error ticking energy for " + player.getName() + ": " + e.getMessage());
                    }
                }
            }
        }

        // 2. Handle active disguises (Decay & Atmosphere)
        if (!disguiseManager.hasActiveDisguises()) return;

        for (DisguiseSession session : disguiseManager.getActiveSessions()) {
            // Only ACTIVE sessions decay. Sessions in any other state are left unchanged.
            if (session.getState() != DisguiseState.ACTIVE) continue;
            try {
                processSession(session);
            } catch (Exception e) {
                if (plugin.getConfigManager().isDebugMode()) {
                    plugin.getLogger().warning("[STABILITY] Error processing session for " + session.getPlayerUUID() + ": " + e.getMessage());
                }
            }
        }

        // 2.5 Tick Identity Conflicts (Resolution logic)
        if (plugin.getCoreManager() != null && plugin.getCoreManager().getIdentityConflictManager() != null) {
            // This only runs while at least one disguise is active, because run() returns earlier
            // otherwise.
            plugin.getCoreManager().getIdentityConflictManager().tickConflicts();
        }
    }

    private void processSession(DisguiseSession session) {
        UUID playerUUID = session.getPlayerUUID();
        Player player = Bukkit.getPlayer(playerUUID);
        // An offline player's session is not touched, so no decay or heat change builds up while
        // they are away.
        if (player == null || !player.isOnline()) return;

        // Get identity
        Identity identity = plugin.getIdentityManager().getIdentity(session.getActiveIdentityUUID()).orElse(null);
        if (identity == null) return;

        // An expired identity ends the disguise
        if (identity.isExpired()) {
            // Expiry is handed to DisguiseManager, and no decay is applied this run.
            disguiseManager.onIdentityExpired(identity.getId());
            return;
        }

        // ── Activity multiplier (what they're DOING) ────────────────
        double activityMultiplier = getActivityMultiplier(player);

        // ── Tension Multiplier (How close is the real victim?) ──────
        double tensionMultiplier = 1.0;
        org.bukkit.entity.Player victim = Bukkit.getPlayer(identity.getOriginalPlayerUUID());
        if (victim != null && victim.isOnline() && victim.getWorld().equals(player.getWorld())) {
            // Compared against 30*30 = 900, which avoids a square root.
            double distSq = victim.getLocation().distanceSquared(player.getLocation());
            if (distSq <= 30.0 * 30.0) {
                tensionMultiplier = 2.0; // drains twice as fast within 30 blocks of the real identity
                
                // Atmospheric Glitch Effect
                if (tickCount % 2 == 0) {
                    // Particles every 2 seconds; the action bar below shows every 10 seconds.
                    player.getWorld().spawnParticle(org.bukkit.Particle.SOUL_FIRE_FLAME,
                            player.getLocation().add(0, 1.0, 0), 2, 0.3, 0.3, 0.3, 0.01);
                }
                if (tickCount % 10 == 0) {
                    com.pelravo.identitymimic.util.TextUtils.sendActionBar(player, "&5&l⚠ &7&oThe true soul resonates nearby...");
                }
            }
        }

        // ── Heat multiplier (what they've DONE before) ──────────────
        double heatMultiplier = session.getHeatDecayMultiplier();

        // ── Conflict multiplier (others wear the same identity) ─────
        double conflictMultiplier = plugin.getCoreManager().getIdentityConflictManager()
                .getStabilityMultiplier(identity.getOriginalPlayerUUID());

        // Final decay rate (per second)
        double finalDecayRate = baseDecayRate * (activityMultiplier * heatMultiplier * tensionMultiplier * conflictMultiplier);

        // Decay heat if not suspicious
        if (activityMultiplier <= 1.2 && tickCount % 5 == 0) { // every 5s if not high activity
            // Heat drops by 1 every 5 seconds only when the multiplier is 1.2 or less, which
            // covers standing, walking and sneaking. Sprinting, swimming and flying hold heat
            // steady.
            session.addHeat(-1.0);
        }

        // Apply decay
        double previousStability = identity.getStability();
        // With the default base of 0.005 / 5 = 0.001 per second, a sprinting player (2.0) near the
        // victim (2.0) with a heat multiplier of 1.0 passes 0.004.
        identity.applyDecay(finalDecayRate);
        double newStability = identity.getStability();
        session.setCurrentStability(newStability);

        // ── THE CHAOS SYSTEM (High Heat Mechanics) ──
        double heat = session.getHeat();

        // 1. SILENCE SYSTEM (Heat > 75%)
        if (silenceExpiry.containsKey(playerUUID)) {
            // While silenced, the return skips the rest of this method, including the heartbeat.
            // Threshold messages still fire and DisguiseManager still gets the decayed stability,
            // so it breaks the disguise at zero.
            if (System.currentTimeMillis() < silenceExpiry.get(playerUUID)) {
                // If heat is very high during silence, they get a burst at the end
                if (heat > 90) pendingBurst.put(playerUUID, true);
                checkThresholdCrossing(session, previousStability, newStability, player);
                disguiseManager.onStabilityChanged(playerUUID, newStability);
                return; // Skip other chaos effects while "silenced"
            } else {
                // Expiry is only checked on a run, so the burst fires on the first run after
                // expiry, and only while the session is ACTIVE and the player is online.
                silenceExpiry.remove(playerUUID);
                if (pendingBurst.getOrDefault(playerUUID, false)) {
                   triggerChaosBurst(player);
                   pendingBurst.remove(playerUUID);
                }
            }
        }

        // Random chance to initiate silence (every 20 seconds if high heat)
        if (heat > 75 && tickCount % 20 == 0 && Math.random() < 0.05) {
            // 20000 + [0, 40000) ms gives from 20 s up to just under 60 s. The 5% roll happens
            // once every 20 seconds.
            long duration = 20000 + (long)(Math.random() * 40000); // 20-60s
            silenceExpiry.put(playerUUID, System.currentTimeMillis() + duration);
            // Starting silence also skips every other effect this run, but not the threshold
            // messages and the stability update.
            checkThresholdCrossing(session, previousStability, newStability, player);
            disguiseManager.onStabilityChanged(playerUUID, newStability);
            return;
        }

        // 2. GLITCH SYSTEM (Heat 50-90%)
        if (heat > 50 && heat <= 75 && tickCount % 40 == 0) {
             // Checked once every 40 seconds, with a 5% chance each time.
             if (Math.random() < 0.05) { // Chance to make sounds for them
                 player.playSound(player.getLocation(), org.bukkit.Sound.AMBIENT_CAVE, 0.4f, 0.5f);
             }
        }

        if (heat > 75 && heat <= 90) {
            // Rolled once per run (each second); the nausea lasts 100 ticks = 5 s.
            if (Math.random() < 0.05) { // Chance to glitch each run
                player.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.NAUSEA, 100, 0));
            }
            if (Math.random() < 0.02) { // Visual flickers
                 player.getWorld().spawnParticle(org.bukkit.Particle.SMOKE, player.getLocation().add(0, 1, 0), 5, 0.2, 0.5, 0.2, 0.0);
            }
        }

        // 3. SYSTEM FAILURE (Heat > 90%)
        if (heat > 90) {
            // Screen Distortion & Void growth
             if (Math.random() < 0.15) {
                 // 140 ticks = 7 s of nausea.
                 player.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.NAUSEA, 140, 0));
                 player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_FIRE_EXTINGUISH, 0.3f, 0.5f);
             }
             
             player.getWorld().spawnParticle(org.bukkit.Particle.SMOKE, player.getLocation().add(0, 1, 0), 10, 0.3, 0.6, 0.3, 0.02); // Heavy smoke trail

             // Identity leaks to others nearby (15 blocks)
             if (Math.random() < 0.01) { 
                 List<Player> observers = new ArrayList<>();
                 for (Player p : player.getWorld().getPlayers()) {
                     // 225 = 15 squared. Only players in the same world are considered.
                     if (!p.equals(player) && p.getLocation().distanceSquared(player.getLocation()) < 225) {
                          observers.add(p);
                     }
                 }
                 
                 if (!observers.isEmpty()) {
                     // The index is in [0, size).
                     Player luckyObserver = observers.get((int)(Math.random() * observers.size()));
                     com.pelravo.identitymimic.util.TextUtils.sendActionBar(luckyObserver, "&4&k!!! &cGLITCH: &f" + session.getOriginalPlayerName() + " &4&k!!!");
                     luckyObserver.playSound(luckyObserver.getLocation(), org.bukkit.Sound.BLOCK_GLASS_BREAK, 0.5f, 0.5f);
                     player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_ENDERMAN_SCREAM, 0.2f, 0.5f); // Fragmented shrieks
                 }
             }
             
             // Short forced pause - Slowness for 1s
             if (heat > 95 && Math.random() < 0.05) {
                 // 20 ticks = 1 s. Amplifier 4 is Slowness V. Particles and icon are hidden.
                 player.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.SLOWNESS, 20, 4, false, false));
                 player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_GLASS_BREAK, 0.3f, 0.5f);
             }
        }

        // ── REALISM: HUNTER TELL (Warning Heartbeat) ────────────────────
        if (newStability < 0.50) {
            // Pulse frequency increases with instability
            long pulseInterval = (newStability < 0.15) ? 1 :
                    (newStability < 0.30) ? 2 : 5;

            // The interval is 1 s below 0.15, 2 s below 0.30, and 5 s below 0.50.
            if (tickCount % pulseInterval == 0) {
                // Beats are more frantic when struggling (low stability)
                player.playSound(player.getLocation(), "identitymimic.ritual.heartbeat", 0.4f, 0.5f);
            }
        }

        // ── Threshold crossing messages ─────────────────────────────
        checkThresholdCrossing(session, previousStability, newStability, player);

        // Notify DisguiseManager of the new stability
        disguiseManager.onStabilityChanged(playerUUID, newStability);
    }

    /**
     * Returns how the player's activity affects decay rate.
     * <p>
     * Sprinting, swimming, flying = faster decay (more visible = more risk)
     * Sneaking = slower decay (stealth mode)
     */
    private double getActivityMultiplier(Player player) {
        // The checks run in order and the first match wins, so sneaking overrides sprinting,
        // swimming and flying. Sneaking while still (0.85) drains faster than sneaking while
        // moving (0.70).
        if (player.isSneaking()) {
            // Check for "AFK Mode" (Sneaking while standing perfectly still)
            boolean isAfkSneak = player.getVelocity().lengthSquared() < 0.001;
            return isAfkSneak ? 0.85 : 0.70;
        }
        if (player.isSprinting()) return 2.0;
        if (player.isSwimming()) return 1.5;
        if (player.isFlying()) return 1.8;
        
        // Walking increases activity
        double velSq = player.getVelocity().lengthSquared();
        // A squared speed above 0.01 means a speed above 0.1.
        if (velSq > 0.01) return 1.2;
        
        return 1.0; // Base rate for standing still
    }

    /**
     * Checks if the stability just crossed a threshold and sends
     * appropriate messages to the player.
     */
    private void checkThresholdCrossing(DisguiseSession session,
                                        double oldStability,
                                        double newStability,
                                        Player player) {
        // Crossing 0.70 (70% stability)
        if (oldStability > 0.70 && newStability <= 0.70) {
            // Each check fires only on a downward crossing (old above, new at or below), so it
            // runs once per drop. One large drop can cross several thresholds in a single run, and
            // then all their messages fire in order.
            TextUtils.sendPremiumMessage(player, "&7The identity essence is thinning...");
            player.playSound(player.getLocation(),
                    Sound.BLOCK_BEACON_DEACTIVATE, 0.4f, 1.5f);
        }

        // Crossing 0.50 (50% stability - danger zone)
        if (oldStability > 0.50 && newStability <= 0.50) {
            TextUtils.sendWarningMessage(player, "&eInstability detected. &7The veil is flickering.");
            TextUtils.sendPremiumMessage(player, "&7&oStopping now yields only a minor cooldown.");
            player.playSound(player.getLocation(),
                    Sound.BLOCK_ENCHANTMENT_TABLE_USE, 0.6f, 0.5f);
        }

        // Crossing 0.20 (20% stability - forced reveal territory)
        if (oldStability > 0.20 && newStability <= 0.20) {
            TextUtils.sendWarningMessage(player, "&cCRITICAL INSTABILITY! &7The identity is shattering!");
            TextUtils.sendPremiumMessage(player, "&7&oForced reveal will alert everyone nearby.");

            // Dramatic warning title and sound
            player.sendTitle(com.pelravo.identitymimic.util.TextUtils.color("&c&l⚠"), com.pelravo.identitymimic.util.TextUtils.color("&eVeil Shattering"), 5, 20, 10);
            player.playSound(player.getLocation(),
                    Sound.ENTITY_WITHER_SPAWN, 0.2f, 0.5f);
        }
    }

    /**
     * THE CHAOS BURST
     * Triggers when silence ends at high heat.
     */
    private void triggerChaosBurst(Player player) {
        // 1. Loud sound and spatial noise
        player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_WARDEN_SONIC_BOOM, 1.2f, 0.5f);
        player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_WITHER_SPAWN, 0.3f, 0.5f);

        // 2. Screen Angle / Stutter (Nausea/Darkness)
        player.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.NAUSEA, 160, 0));
        player.addPotionEffect(new org.bukkit.potion.PotionEffect(org.bukkit.potion.PotionEffectType.DARKNESS, 80, 0));

        // 3. Message leak (Simulated): a fake whisper from a random other player
        List<Player> others = Bukkit.getOnlinePlayers().stream()
                .filter(p -> !p.getUniqueId().equals(player.getUniqueId()))
                .<Player>map(p -> p)
                .collect(Collectors.toList());
        
        if (!others.isEmpty()) {
            // The other player only supplies the displayed name. The whisper goes to this player
            // alone.
            Player randomSource = others.get((int)(Math.random() * others.size()));
            String[] whispers = {
                "§d§oDid you hear that?",
                "§d§oStop looking at me.",
                "§d§oI know who you are.",
                "§d§oYou're slipping.",
                "§d§oRun."
            };
            // The index is in [0, 5).
            String whisper = whispers[(int)(Math.random() * whispers.length)];
            com.pelravo.identitymimic.util.TextUtils.sendPremiumMessage(player, "&7From " + randomSource.getName() + ": " + whisper);
            player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_CONDUIT_AMBIENT, 1.0f, 0.5f);
        }

        // 4. Heavy particle expulsion
        player.getWorld().spawnParticle(org.bukkit.Particle.LARGE_SMOKE, player.getLocation().add(0, 1, 0), 100, 0.5, 1.0, 0.5, 0.05);
        player.getWorld().spawnParticle(org.bukkit.Particle.SOUL_FIRE_FLAME, player.getLocation().add(0, 1, 0), 40, 0.5, 1.0, 0.5, 0.1);
    }
}
