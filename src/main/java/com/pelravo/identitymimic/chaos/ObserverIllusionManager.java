/*
 * Lets a disguised player project ghostly figures that stalk nearby isolated players for a short
 * time. createIllusions checks the disguise, cooldown and active state, picks up to maxIllusions
 * isolated players within 100 blocks, charges the disguise session stability and heat, then starts
 * a repeating task that moves, draws and scares with one figure per target. The two maps are
 * shared between that task and the public methods: activeIllusions holds the running task per
 * caster and is cleared by the task itself or by cleanupIllusions, while illusionCooldowns holds
 * expiry times in epoch milliseconds that isOnCooldown removes once they have passed. initialize
 * must run before the first cast for config values to replace the field defaults.
 */
package com.pelravo.identitymimic.chaos;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.disguise.DisguiseSession;
import com.pelravo.identitymimic.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class ObserverIllusionManager {

    private final IdentityMimic plugin;
    private final Map<UUID, Long> illusionCooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, BukkitTask> activeIllusions = new ConcurrentHashMap<>();

    /**
     * Field values are defaults used until loadConfig runs; the cooldown is in milliseconds while
     * the duration is in game ticks, 20 per second.
     */
    private long illusionCooldownMs = 30000L;
    private double illusionStabilityCost = 0.08;
    private double illusionHeatCost = 20.0;
    private int illusionDurationTicks = 80;
    private double illusionRadius = 10.0;
    private int maxIllusions = 3;

    public ObserverIllusionManager(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        loadConfig();
    }

    private void loadConfig() {
        FileConfiguration config = plugin.getConfigManager().getMainConfig();
        // Config stores seconds, so the default 30 becomes 30000 ms here.
        illusionCooldownMs = config.getLong("chaos.illusion.cooldown-seconds", 30) * 1000L;
        illusionStabilityCost = config.getDouble("chaos.illusion.stability-cost", 0.08);
        illusionHeatCost = config.getDouble("chaos.illusion.heat-cost", 20.0);
        illusionDurationTicks = config.getInt("chaos.illusion.duration-ticks", 80);
        illusionRadius = config.getDouble("chaos.illusion.radius", 10.0);
        maxIllusions = config.getInt("chaos.illusion.max-count", 3);
    }

    /**
     * Spawn illusions near potential victims.
     */
    public boolean createIllusions(Player player) {
        UUID uuid = player.getUniqueId();

        // No stability or heat is charged on any of these early returns. Because the cooldown is
        // set at cast time, the already-active branch is only reached when the configured cooldown
        // is shorter than the illusion duration.
        if (plugin.getDisguiseManager() == null || !plugin.getDisguiseManager().isDisguised(uuid)) {
            TextUtils.sendWarningMessage(player, "&cYou must be disguised to project illusions!");
            return false;
        }

        if (isOnCooldown(uuid)) {
            TextUtils.sendWarningMessage(player, "&cIllusion on cooldown! &7(" +
                    getCooldownRemainingSeconds(uuid) + "s)");
            return false;
        }

        if (activeIllusions.containsKey(uuid)) {
            TextUtils.sendWarningMessage(player, "&cIllusions already active!");
            return false;
        }

        // Find valid victims (isolated and within range)
        List<Player> validTargets = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.equals(player) || p.getWorld() != player.getWorld())
                continue;
            // Compares squared distances to avoid a square root; 10000 is 100 squared.
            if (p.getLocation().distanceSquared(player.getLocation()) > 10000)
                continue; // 100 blocks

            // Check if player is isolated (no other players within 20 blocks)
            boolean isolated = true;
            for (Player other : Bukkit.getOnlinePlayers()) {
                // Players in another world are not near p, and distanceSquared would throw for them.
                if (other.equals(p) || other.equals(player) || other.getWorld() != p.getWorld())
                    continue;
                // 400 is 20 squared. The caster is skipped above, so standing beside a victim does
                // not stop that victim from counting as isolated.
                if (other.getLocation().distanceSquared(p.getLocation()) < 400) {
                    isolated = false;
                    break;
                }
            }
            if (isolated)
                validTargets.add(p);
        }

        if (validTargets.isEmpty()) {
            TextUtils.sendWarningMessage(player, "&cNo isolated victims nearby to haunt...");
            return false;
        }

        // If no session is found, the cast still goes ahead without any stability or heat cost.
        DisguiseSession session = plugin.getDisguiseManager().getSession(uuid).orElse(null);
        if (session != null) {
            // Stability and heat are charged once there is someone to haunt.
            double newStab = session.getCurrentStability() - illusionStabilityCost;
            // Stability goes through the manager's onStabilityChanged rather than being set on the
            // session, and it is not clamped here; e.g. 0.05 minus 0.08 passes -0.03.
            plugin.getDisguiseManager().onStabilityChanged(uuid, newStab);
            session.addHeat(illusionHeatCost);
        }

        Collections.shuffle(validTargets);
        // subList is a view of the shuffled list, so its first entries are a random pick; e.g. 5
        // valid targets with max 3 haunts 3 random players, and 2 valid targets haunts both.
        List<Player> targets = validTargets.subList(0, Math.min(validTargets.size(), maxIllusions));

        // Start haunting loop
        player.playSound(player.getLocation(), Sound.ENTITY_ILLUSIONER_PREPARE_BLINDNESS, 1f, 0.5f);
        player.sendMessage(
                TextUtils.color(plugin.getConfigManager().getPrefix() + "&d✦ &5Haunting &f" + targets.size()
                        + " &5minds..."));

        // Runs with no initial delay and then every 2 game ticks. A target who goes offline is
        // skipped on each run but stays in the captured list.
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            // Each cast gets its own runnable, so the run counter and figure positions are never
            // shared between casters.
            int ticks = 0;
            final Map<Player, Location> illusionPositions = new HashMap<>();

            @Override
            public void run() {
                // Counts task runs, not game ticks; each run is 2 game ticks, so the default 80
                // ticks end after 40 runs.
                ticks++;
                // With the default 80, run 41 gives 82 > 80 and stops. Removing the entry before
                // cancelling lets the caster cast again; cleanupIllusions may already have removed
                // it, which is why null is checked.
                if (ticks * 2 > illusionDurationTicks || !player.isOnline()) {
                    var t = activeIllusions.remove(uuid);
                    if (t != null)
                        t.cancel();
                    return;
                }

                for (Player target : targets) {
                    if (!target.isOnline())
                        continue;

                    Location targetLoc = target.getLocation();
                    Vector direction = targetLoc.getDirection().normalize();

                    // Initialize position if first tick
                    Location currentPos = illusionPositions.get(target);
                    if (currentPos == null) {
                        // Start 12-20 blocks behind
                        double dist = 12.0 + Math.random() * 8.0;
                        // Going along the negative look vector puts the figure behind the target;
                        // e.g. with dist 15, facing +X spawns it 15 blocks toward -X. Pitch
                        // shortens the horizontal distance, and Y is replaced just below.
                        currentPos = targetLoc.clone()
                                .subtract(direction.clone().multiply(dist));
                        // Snap to ground roughly
                        currentPos.setY(targetLoc.getWorld().getHighestBlockYAt(currentPos) + 1);
                        // The stored Location is the same object that add later moves, so each
                        // move persists in the map without another put.
                        illusionPositions.put(target, currentPos);

                        // Spawn effect
                        target.playSound(currentPos, Sound.ENTITY_ILLUSIONER_PREPARE_BLINDNESS, 1f, 0.5f);
                    }

                    // Behavior selection based on UUID hash + tick
                    int behaviorType = (target.getUniqueId().hashCode() + (ticks / 200)) % 3;
                    // 0: Pursuer, 1: Lurker, 2: Flickerer

                    // Logic depends on if they are currently looked at or not
                    Vector toIllusion = currentPos.toVector().subtract(targetLoc.toVector()).normalize();
                    // Both vectors are unit length, so the dot product is the cosine of the angle
                    // between gaze and figure. behaviorType above uses ticks/200, which stays 0
                    // under the default 40-run duration, so each target keeps one type throughout.
                    double dot = direction.dot(toIllusion); // 1.0 = looking at it, -1.0 = behind it

                    // 0.4 is the cosine of about 66 degrees, so the figure counts as seen while it
                    // is within roughly 66 degrees of the gaze.
                    if (dot > 0.4) { // Looking directly at it (wider FOV check ~ 60deg)
                        // VANISH / JUMP SCARE

                        // Arbitrary finishing distance -> 3 blocks (squared 9)
                        double jumpDist = (behaviorType == 0) ? 9.0 : 25.0;

                        // Squared: 25 means within 5 blocks for the non-pursuer types. A figure
                        // that is seen but farther away only freezes.
                        if (currentPos.distanceSquared(targetLoc) < jumpDist) {
                            // MICRO JUMP SCARE!
                            target.playSound(targetLoc, Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 0.5f);
                            target.playSound(targetLoc, Sound.ENTITY_GHAST_SCREAM, 0.6f, 1.2f);
                            target.playSound(targetLoc, Sound.ENTITY_ELDER_GUARDIAN_CURSE, 0.4f, 2.0f);
                            // 30 ticks of blindness lasts 1.5 seconds.
                            target.addPotionEffect(
                                    new PotionEffect(PotionEffectType.BLINDNESS, 30, 0));

                            // Sounds, blindness and this smoke go to the target only, while
                            // spawnSilhouette spawns through the world, so the figure itself is
                            // drawn for other nearby players too.
                            target.spawnParticle(Particle.LARGE_SMOKE, currentPos.clone().add(0, 1, 0), 40, 0.5, 1,
                                    0.5, 0.1);

                            // Reset position immediately to re-pursue
                            illusionPositions.remove(target); // Will reset next tick as it's far again
                            // Skipping the rest also skips this run's silhouette, so the figure
                            // vanishes; the next run places a new one 12 to 20 blocks behind.
                            continue;
                        } else {
                            // Type 2 (Flickerer) flickers more often
                            double flickerChance = (behaviorType == 2) ? 0.6 : 0.2;
                            if (Math.random() < flickerChance) {
                                target.spawnParticle(Particle.SMOKE, currentPos.clone().add(0, 1, 0), 5, 0.2, 0.5, 0.2,
                                        0);
                            }
                            // Stay still while looked at
                            spawnSilhouette(currentPos, ticks);
                            // continue avoids the second spawnSilhouette call at the end of the
                            // loop, so a watched figure is drawn once per run and never moves.
                            continue;
                        }
                    } else {
                        // MOVE CLOSER
                        // Speed depends on type
                        double speed = 0.6;
                        // Speeds are in blocks per run of 2 ticks: 0.9 is 9 blocks per second, 0.6
                        // is 6 and 0.3 is 3.
                        if (behaviorType == 0)
                            speed = 0.9; // Fast Pursuer
                        if (behaviorType == 1)
                            speed = 0.3; // Slow Lurker

                        // The direction to the target is recomputed every run, so the figure homes
                        // in on a moving target; this also shifts Y, which the snap below
                        // corrects.
                        Vector moveDir = targetLoc.toVector().subtract(currentPos.toVector()).normalize()
                                .multiply(speed);
                        currentPos.add(moveDir);

                        // Simple ground snap
                        double groundY = targetLoc.getWorld().getHighestBlockYAt(currentPos) + 1;
                        // Only snaps within 4 blocks, so the figure does not leap onto a roof or
                        // out of a cave; e.g. at Y 64 with groundY 71 the gap is 7, so it stays at
                        // 64.
                        if (Math.abs(currentPos.getY() - groundY) < 4) {
                            currentPos.setY(groundY);
                        }
                    }

                    // Rendering
                    spawnSilhouette(currentPos, ticks);

                    // Ambient sound
                    if (ticks % 10 == 0 && Math.random() < 0.2) {
                        // Every 10th run is every 20 ticks, or one second; with the 20% roll this
                        // hum plays about once every 5 seconds per target, heard only by that
                        // target.
                        target.playSound(currentPos, Sound.ENTITY_GHAST_WARN, 0.1f, 0.5f); // Faint hum
                    }
                }
            }
        }, 0L, 2L);

        // Stored so that cleanupIllusions and the already-active check can find the task. The
        // cooldown starts now, at cast time, not when the illusions end.
        activeIllusions.put(uuid, task);
        illusionCooldowns.put(uuid, System.currentTimeMillis() + illusionCooldownMs);

        // Integer division truncates, e.g. 90 ticks reports 4s.
        player.sendMessage(
                TextUtils.color(plugin.getConfigManager().getPrefix() + "&d✦ &aProjected &f" + targets.size()
                        + " &aillusions for &f" + (illusionDurationTicks / 20) + "s&a!"));
        return true;
    }

    /**
     * Draws six flame particles at heights 0 to 1.5 in steps of 0.3, each shifted on X and Z by up
     * to 0.1 using a sine of tick and height so the body sways from run to run, plus soul
     * particles at 1.8 for the head. base is only read, never moved.
     */
    private void spawnSilhouette(Location base, int tick) {
        // Body: Taller, Slimmer.
        // Valid height range: 0.0 (feet) to 1.8 (head)
        for (double y = 0; y < 1.8; y += 0.3) {
            // Subtle sway
            double sway = Math.sin(tick * 0.2 + y) * 0.1;
            base.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME,
                    base.getX() + sway, base.getY() + y, base.getZ() + sway, 1, 0.05, 0.05, 0.05, 0);
        }
        // Head (Eyes)
        base.getWorld().spawnParticle(Particle.SOUL, base.getX(), base.getY() + 1.8, base.getZ(), 2, 0.1, 0.1, 0.1, 0);

        // Distortion particles
        if (Math.random() < 0.3) {
            base.getWorld().spawnParticle(Particle.END_ROD, base.getX(), base.getY() + 1, base.getZ(), 3, 0.2, 0.5, 0.2,
                    0.02);
        }
    }

    /**
     * Stops a running haunt early; the cooldown entry is kept.
     */
    public void cleanupIllusions(UUID playerUUID) {
        BukkitTask task = activeIllusions.remove(playerUUID);
        if (task != null)
            task.cancel();
    }

    public boolean isOnCooldown(UUID playerUUID) {
        Long expires = illusionCooldowns.get(playerUUID);
        if (expires == null)
            return false;
        // Expired entries are removed when read, so the map only shrinks when it is queried.
        if (System.currentTimeMillis() >= expires) {
            illusionCooldowns.remove(playerUUID);
            return false;
        }
        return true;
    }

    public int getCooldownRemainingSeconds(UUID playerUUID) {
        Long expires = illusionCooldowns.get(playerUUID);
        if (expires == null)
            return 0;
        long remaining = expires - System.currentTimeMillis();
        // Rounds up, so 1200 ms left reports 2 and any positive remainder reports at least 1.
        return remaining > 0 ? (int) Math.ceil(remaining / 1000.0) : 0;
    }
}
