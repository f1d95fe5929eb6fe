/*
 * Runs a timed channel while a player takes on a disguise, showing progress through a boss bar,
 * action bar, particles and sounds, and ending in either success or failure. start() opens the
 * boss bar and schedules tick() to repeat each tick; every tick checks logout, movement, and death
 * before advancing the shared DisguiseSession. When the session reports completion, onComplete()
 * hands the session to DisguiseManager; any break goes through cancel(), which interrupts the
 * session and reports the reason to the manager. The completed and cancelled flags ensure only one
 * of these two endings runs, and cleanup() stops the repeating task and removes the boss bar in
 * both cases.
 */
package com.pelravo.identitymimic.disguise;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.folialib.wrapper.task.WrappedTask;
import com.pelravo.identitymimic.util.AsyncTask;
import com.pelravo.identitymimic.util.TextUtils;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Handles the channeled transition when an identity is assumed.
 * Provides animation with layered visual feedback.
 */
public class DisguiseTransition {
    
    private final IdentityMimic plugin;
    private final DisguiseManager disguiseManager;
    private final DisguiseSession session;
    private final Player player;
    
    // Movement threshold - moving beyond 5 blocks triggers failure
    private static final double MOVEMENT_THRESHOLD = 5.0;
    
    /**
     * Repeating task created in start(); cleanup() cancels it and sets it to null.
     */
    private WrappedTask channelTask;
    private BossBar bossBar;
    /**
     * At most one of these flags is set through the normal paths, because cancel() returns early
     * once either is true and tick() stops before reaching onComplete().
     */
    private boolean completed = false;
    private boolean cancelled = false;
    
    public DisguiseTransition(IdentityMimic plugin, DisguiseManager disguiseManager, DisguiseSession session, Player player) {
        this.plugin = plugin;
        this.disguiseManager = disguiseManager;
        this.session = session;
        this.player = player;
    }
    
    /**
     * Start the transition channel.
     */
    public void start() {
        // Create boss bar
        TextUtils.sendActionBar(player, "§8✦ §7Channeling...");
        bossBar = Bukkit.createBossBar(
            TextUtils.color("&d&l✦ RITUAL OF ASSUMPTION ✦"),
            BarColor.PURPLE,
            BarStyle.SEGMENTED_20);
        bossBar.setProgress(0.0);
        // Any Throwable from adding the viewer is swallowed, so the start effects and the channel
        // task still run even if the bar cannot be shown.
        try { bossBar.addPlayer(player); } catch (Throwable ignored) {}
        
        // Start channel effects
        playChannelStartEffects();
        
        // Begin per-tick channel task
        channelTask = AsyncTask.runSyncRepeating(plugin, this::tick, 1L, 1L);
    }
    
    /**
     * Called every tick during channeling.
     */
    private void tick() {
        // Reached when the task fires again after an ending, so the task and boss bar are torn
        // down instead of running more steps.
        if (completed || cancelled) {
            cleanup();
            return;
        }
        
        // Check player is online
        if (!player.isOnline()) {
            cancel(BreakReason.PLAYER_LOGOUT);
            return;
        }
        
        // Check for movement beyond the threshold
        Location currentLoc = player.getLocation();
        if (session.hasMovedBeyondThreshold(currentLoc.getX(), currentLoc.getY(), currentLoc.getZ(), MOVEMENT_THRESHOLD)) {
            // Converts the squared distance back into blocks for the log; for example, 36.0
            // becomes 6.00.
            double dist = Math.sqrt(session.getSquaredDistanceMoved(currentLoc.getX(), currentLoc.getY(), currentLoc.getZ()));
            plugin.getLogger().warning(String.format("[DEBUG-DT] Interrupted movement for %s: moved %.2f blocks", player.getName(), dist));
            cancel(BreakReason.INTERRUPTED_MOVEMENT);
            return;
        }
        
        // Check for death
        if (player.isDead()) {
            cancel(BreakReason.PLAYER_DEATH);
            return;
        }
        
        // Tick the session
        boolean complete = session.tickChannel();
        double progress = session.getChannelProgress();
        
        // Send progress effects
        sendProgressEffects(progress);
        
        // Update boss bar
        bossBar.setProgress(Math.min(1.0, progress));
        // From just past 80% on (for example 0.85), every tick sets the bar red and changes its
        // title.
        if (progress > 0.8) {
            bossBar.setColor(BarColor.RED);
            bossBar.setTitle(TextUtils.color("&4&l✦ THE VOID AWAKENS ✦"));
        }
        
        // Update action bar with visual bar
        TextUtils.sendActionBar(player, TextUtils.color("&d&lASSUMING: &f" + session.getDisguisedName() + " " + getProgressBar(progress)));
        
        if (complete) {
            onComplete();
        }
    }
    
    private void onComplete() {
        // The flag is set before cleanup and the manager callback, so a cancel() call during or
        // after them does nothing.
        completed = true;
        cleanup();
        
        playCompletionEffects();
        disguiseManager.onChannelingComplete(session, player);
    }
    
    /**
     * Cancel the channel.
     */
    public void cancel(BreakReason reason) {
        // Makes a repeat call do nothing, so a damage event and a movement check in the same tick
        // report only one failure.
        if (cancelled || completed) return;
        cancelled = true;
        cleanup();
        
        // The session is interrupted before the manager is notified, so the manager sees it
        // already marked as broken.
        session.interrupt();
        
        // Show failure
        TextUtils.sendActionBar(player, reason.getFormattedMessage());
        player.playSound(player.getLocation(), Sound.BLOCK_GLASS_BREAK, 0.8f, 0.5f);
        
        disguiseManager.onChannelingFailed(session, player, reason);
    }
    
    public void cancelFromDamage() {
        cancel(BreakReason.INTERRUPTED_DAMAGE);
    }
    
    public void cancelFromAction() {
        cancel(BreakReason.INTERRUPTED_ACTION);
    }
    
    // === ORDERED EFFECTS ===
    
    private void playChannelStartEffects() {
        Location loc = player.getLocation();
        // Subtle ambient hum at low volume
        player.playSound(loc, Sound.BLOCK_BEACON_AMBIENT, 0.4f, 0.8f);
        // Very small initial particle burst
        player.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, loc.add(0, 0.2, 0), 3, 0.3, 0.1, 0.3, 0.01);
    }
    
    private void sendProgressEffects(double progress) {
        Location loc = player.getLocation();
        int ticks = session.getElapsedChannelTicks();
        
        // Simple spiral particle effect
        double radius = 0.8 - (progress * 0.4); // Tightens as progress increases
        double yOffset = progress * 2.0; // Rises slightly
        // Turns 0.5 radians per elapsed tick; the second arm is offset by π, so the two particles
        // are always on opposite sides.
        double angle1 = ticks * 0.5; // Single spiral arm
        double angle2 = angle1 + Math.PI; // Opposite arm
        double x1 = Math.cos(angle1) * radius;
        double z1 = Math.sin(angle1) * radius;
        double x2 = Math.cos(angle2) * radius;
        double z2 = Math.sin(angle2) * radius;
        
        // One sound at a time at fixed ticks
        if (ticks == 10) {
            // First phase - soft chant
            player.playSound(loc, Sound.BLOCK_ENCHANTMENT_TABLE_USE, 0.6f, 1.2f);
        } else if (ticks == 20) {
            // Gentle shift
            player.playSound(loc, Sound.ENTITY_ILLUSIONER_PREPARE_BLINDNESS, 0.7f, 0.9f);
        } else if (ticks == 30) {
            // Rising energy
            player.playSound(loc, Sound.BLOCK_BEACON_ACTIVATE, 0.4f, 1.5f);
        } else if (ticks == 38) {
            // Final moment - silence, just the void
            player.stopSound(Sound.BLOCK_BEACON_AMBIENT);
            player.stopSound(Sound.BLOCK_BEACON_ACTIVATE);
            player.stopSound(Sound.ENTITY_ILLUSIONER_PREPARE_BLINDNESS);
            // Apply blindness at the very end
            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 40, 0, false, false, false));
        }
        
        // Minimal 2-spiral effect (only after 10 ticks)
        if (ticks < 38) { // Stop particles near blindness
            if (ticks >= 10) {
                // Location.add changes the object in place, so each offset is applied to a fresh
                // clone to keep both arms centred on the player.
                player.getWorld().spawnParticle(Particle.WITCH, loc.clone().add(x1, yOffset, z1), 1, 0, 0, 0, 0);
                player.getWorld().spawnParticle(Particle.WITCH, loc.clone().add(x2, yOffset, z2), 1, 0, 0, 0, 0);
            }
            
            // Very subtle center wisp
            if (ticks >= 20 && ticks % 2 == 0) {
                // Uses every second tick from tick 20 on, and drifts from 1.0 to 1.5 blocks high
                // as progress grows.
                player.getWorld().spawnParticle(Particle.LARGE_SMOKE, loc.clone().add(0, 1.0 + (progress * 0.5), 0), 2, 0.3, 0.3, 0.3, 0.01);
            }
        }
    }
    
    private void playCompletionEffects() {
        Location loc = player.getLocation().add(0, 1, 0);
        
        // Burst: End Rod + Dragon Breath
        player.getWorld().spawnParticle(Particle.END_ROD, loc, 50, 0.5, 0.5, 0.5, 0.15);
        // subtract changes loc in place, so the dragon breath and the sounds below use the
        // original foot-level position rather than the raised one.
        player.getWorld().spawnParticle(Particle.DRAGON_BREATH, loc.subtract(0, 1, 0), 20, 0.5, 0.1, 0.5, 0.05);
        
        // Layered completion sounds at low volume
        player.playSound(loc, Sound.ENTITY_WITHER_SPAWN, 0.15f, 2.0f); // Ethereal
        player.playSound(loc, Sound.BLOCK_GLASS_BREAK, 0.3f, 0.1f); // Low pitch rupture bass
        player.playSound(loc, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.5f, 1.0f); // Chime
        
        // After 0.5 seconds, display Portal Particles and teleport sound
        AsyncTask.runSyncDelayed(plugin, () -> {
            // The delayed task may run after the player has left, so it checks that the player is
            // still online first.
            if (player.isOnline()) {
                player.getWorld().spawnParticle(Particle.PORTAL, player.getLocation().add(0, 1, 0), 10, 0.3, 0.5, 0.3, 0.02);
                player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.2f, 0.5f);
                player.sendTitle("§5§l✦", "§7Identity assumed", 5, 30, 10);
            }
        }, 10L); // 10 ticks = 0.5 seconds
        
        // Action bar
        TextUtils.sendActionBar(player, "§5§l✦ §d§lIdentity Assumed §5§l✦");
    }
    
    private String getProgressBar(double progress) {
        int totalBars = 20;
        // Truncates toward zero, so for example progress 0.47 gives 9 pink and 11 grey segments;
        // values above 1 fill all 20, because the loop always stops at 20.
        int filled = (int) (progress * totalBars);
        StringBuilder bar = new StringBuilder();
        for (int i = 0; i < totalBars; i++) {
            if (i < filled) {
                bar.append("§d|");
            } else {
                bar.append("§8|");
            }
        }
        return bar.toString();
    }
    
    private void cleanup() {
        // Can run more than once: each part is cleared after it is released, and the null checks
        // skip it on later calls.
        if (channelTask != null && !channelTask.isCancelled()) {
            channelTask.cancel();
            channelTask = null;
        }
        if (bossBar != null) {
            // Removes every viewer, not just this player, before the bar is dropped.
            bossBar.removeAll();
            bossBar = null;
        }
    }
    
    // === GETTERS ===
    
    public boolean isCompleted() { return completed; }
    public boolean isCancelled() { return cancelled; }
    /**
     * Also returns true before start() has been called, since neither flag is set yet.
     */
    public boolean isActive() { return !completed && !cancelled; }
    public DisguiseSession getSession() { return session; }
    public Player getPlayer() { return player; }
}
