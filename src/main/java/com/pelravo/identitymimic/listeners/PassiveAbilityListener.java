/*
 * Grants passive combat and movement effects to disguised players, scaled by upgrade levels stored
 * on the identity they are currently using. Each of the three event handlers looks up the disguise
 * manager, then the player's session, then that session's identity, and returns silently if any of
 * them is missing. For each upgrade with a level above zero, the handler rolls a chance (where the
 * ability has one) and checks a per-player cooldown. It then applies potion effects, healing or
 * stability changes, plays feedback and awards mastery XP. The cooldowns map is the only mutable
 * state in this listener, and handleMasteryProgression is the one path here that saves the
 * identity after a proc.
 */
package com.pelravo.identitymimic.listeners;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.disguise.DisguiseManager;
import com.pelravo.identitymimic.disguise.DisguiseSession;
import com.pelravo.identitymimic.identity.Identity;
import com.pelravo.identitymimic.util.TextUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Handles all progression and unique ability procs for disguises
 */
public class PassiveAbilityListener implements Listener {

    private final IdentityMimic plugin;

    // Cooldowns for abilities: UUID -> (AbilityKey -> Last use timestamp in ms)
    private final Map<UUID, Map<String, Long>> cooldowns = new ConcurrentHashMap<>();

    public PassiveAbilityListener(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    /**
     * Tests and consumes a cooldown in one call: when at least cooldownMs has passed since the
     * stored time, it stamps now and returns true. Callers must therefore call it only once the
     * proc is otherwise decided, or a failed roll would still burn the cooldown. A missing entry
     * reads as 0, so the first use passes. Example: last use at 10000 ms, now 14000 ms, cooldown
     * 5000 ms gives 4000 < 5000, so it returns false.
     */
    private boolean isOffCooldown(UUID playerUUID, String abilityId, long cooldownMs) {
        long now = System.currentTimeMillis();
        Map<String, Long> pCooldowns = cooldowns.computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>());
        long lastUsed = pCooldowns.getOrDefault(abilityId, 0L);

        if (now - lastUsed >= cooldownMs) {
            pCooldowns.put(abilityId, now);
            return true;
        }
        return false;
    }

    /**
     * Adds XP, persists the identity and reports progress. The level is read before and after
     * addMasteryXP, so a level-up is detected by comparing the two rather than from the XP amount.
     * The action bar shows getMasteryXP() modulo 100, so a total of 237 XP displays as 37/100.
     */
    private void handleMasteryProgression(Player player, Identity identity, int xpAmount) {
        int oldLevel = identity.getMasteryLevel();
        identity.addMasteryXP(xpAmount);
        int newLevel = identity.getMasteryLevel();

        // Save identity to db async
        plugin.getCoreManager().getDatabaseManager().saveIdentityAsync(identity);

        // Action bar display
        TextUtils.sendActionBar(player,
                "&d✦ Identity Mastery: &a+" + xpAmount + " XP &f(" + (identity.getMasteryXP() % 100) + "/100 to Lvl "
                        + (newLevel + 1) + ")");

        // Runs only when the level rose; a single grant that crosses several levels still shows
        // one title with the final level.
        if (newLevel > oldLevel) {
            // Level up title and sounds
            player.sendTitle(TextUtils.color("&d&l✦ RITUAL MASTERED ✦"),
                    TextUtils.color("&fDisguise &d" + identity.getEffectiveName() + " &freached &eMastery Level "
                            + newLevel),
                    10, 50, 15);
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.2f);
            player.getWorld().spawnParticle(Particle.PORTAL, player.getLocation().add(0, 1, 0), 40, 0.3, 0.5, 0.3,
                    0.1);
            TextUtils.sendPremiumMessage(player, "&d&lMASTERED! &fYour &d&l" + identity.getEffectiveName()
                    + " &fidentity is now &e&lLevel " + newLevel + "&f!");
        }
    }

    // --- ATTACKER PASSIVES ---
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        // Only direct player hits count here; a projectile's damager is the projectile entity, so
        // arrows fired by a player return at this point.
        if (!(event.getDamager() instanceof Player))
            return;
        Player attacker = (Player) event.getDamager();

        if (!(event.getEntity() instanceof LivingEntity))
            return;
        LivingEntity victim = (LivingEntity) event.getEntity();

        DisguiseManager dm = plugin.getCoreManager().getDisguiseManager();
        // The same lookup chain (manager, then session, then identity) guards all three handlers;
        // if any link is missing, the handler ends with no effect.
        if (dm == null || !dm.isDisguised(attacker.getUniqueId()))
            return;

        DisguiseSession session = dm.getSession(attacker.getUniqueId()).orElse(null);
        if (session == null)
            return;
        Identity identity = plugin.getIdentityManager().getIdentity(session.getActiveIdentityUUID()).orElse(null);
        if (identity == null)
            return;

        UUID uuid = attacker.getUniqueId();
        // Shared multiplier for durations, heals and refunds: each ability_potency level adds 15%,
        // so level 2 gives 1.30.
        double potency = 1.0 + (identity.getUpgradeLevel("ability_potency") * 0.15);

        // 1. Venomous Touch
        int venomLvl = identity.getUpgradeLevel("venomous_touch");
        // Venomous Touch and Blood Thirst are rolled independently, so one hit can trigger both
        // and award 10 mastery XP.
        if (venomLvl > 0) {
            double chance = 0.20 + (0.03 * venomLvl); // 20% - 50%
            // Example at rank 5: chance 0.35 and cooldown 8000 - 3000 = 5000 ms. With potency 1.30
            // the duration is (80 + 100) * 1.30 = 234 ticks, truncated by the int cast.
            long cooldown = Math.max(2000L, 8000L - (600L * venomLvl)); // 8s down to 2s
            int duration = (int) ((80 + (20 * venomLvl)) * potency); // 80 - 280 ticks
            // Integer division raises the amplifier every three ranks: ranks 1-2 give 1, 3-5 give
            // 2, 6-8 give 3, and rank 9 and up reach the cap of 4. Amplifiers are zero-based, so 1
            // means Wither II.
            int witherAmp = Math.min(4, 1 + (venomLvl / 3)); // Amp 1 to 4

            // The chance roll comes before the cooldown check, so a failed roll leaves the
            // cooldown untouched.
            if (Math.random() < chance) {
                if (isOffCooldown(uuid, "venomous_touch", cooldown)) {
                    victim.addPotionEffect(
                            new PotionEffect(PotionEffectType.WITHER, duration, witherAmp, false, true));
                    victim.getWorld().spawnParticle(Particle.DRAGON_BREATH, victim.getLocation().add(0, 1, 0), 15, 0.3,
                            0.5, 0.3, 0.02);
                    attacker.playSound(attacker.getLocation(), Sound.ENTITY_WITCH_CELEBRATE, 0.8f, 1.2f);

                    TextUtils.sendPremiumMessage(attacker, "&5✦ &lVenomous Touch: &fInjected Wither toxin into opponent. &7(Rank "
                            + venomLvl + "/10, Potency Boost: +" + (int) ((potency - 1.0) * 100) + "%)");
                    handleMasteryProgression(attacker, identity, 5);
                }
            }
        }

        // 2. Blood Thirst
        int thirstLvl = identity.getUpgradeLevel("blood_thirst");
        if (thirstLvl > 0) {
            double chance = 0.15 + (0.02 * thirstLvl); // 15% - 35%
            long cooldown = Math.max(3000L, 10000L - (700L * thirstLvl)); // 10s down to 3s
            int duration = (int) ((60 + (15 * thirstLvl)) * potency); // 60 - 210 ticks
            // Example at rank 4 with potency 1.0: heal is 4 + 6 = 10 health, which the message
            // shows as 5.0 hearts because it divides by two.
            double heal = (4.0 + (1.5 * thirstLvl)) * potency; // 5.5 to 19 health before potency
            // Ranks 1-2 give amplifier 0 (Strength I); rank/3 only reaches the cap of 4 at rank
            // 12, so rank 10 gives 3.
            int strAmp = Math.min(4, 0 + (thirstLvl / 3)); // Amp 0 to 3

            if (Math.random() < chance) {
                if (isOffCooldown(uuid, "blood_thirst", cooldown)) {
                    // Gain Strength
                    attacker.addPotionEffect(
                            new PotionEffect(PotionEffectType.STRENGTH, duration, strAmp, false, true));

                    // Gain instant heal HP
                    double maxHealth = attacker.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH)
                            .getValue();
                    // Healing is capped at the max-health attribute value, so setHealth never
                    // receives more than the maximum.
                    double newHealth = Math.min(maxHealth, attacker.getHealth() + heal);
                    attacker.setHealth(newHealth);

                    attacker.getWorld().spawnParticle(Particle.HEART, attacker.getLocation().add(0, 1.5, 0), 10, 0.3,
                            0.3, 0.3, 0.1);
                    attacker.playSound(attacker.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.6f, 1.5f);

                    TextUtils.sendPremiumMessage(attacker, "&c✦ &lBloodlust Touch: &fSiphoned life from opponent &7(+"
                            + String.format("%.1f", heal / 2.0) + "❤, Rank " + thirstLvl + "/10)");
                    handleMasteryProgression(attacker, identity, 5);
                }
            }
        }
    }

    // --- DEFENSIVE PASSIVES ---
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Damage from any cause reaches this handler, including entity hits that also pass through
        // onAttack. A disguised player hit by another disguised player can therefore proc passives
        // on both sides.
        if (!(event.getEntity() instanceof Player))
            return;
        Player player = (Player) event.getEntity();

        DisguiseManager dm = plugin.getCoreManager().getDisguiseManager();
        if (dm == null || !dm.isDisguised(player.getUniqueId()))
            return;

        DisguiseSession session = dm.getSession(player.getUniqueId()).orElse(null);
        if (session == null)
            return;
        Identity identity = plugin.getIdentityManager().getIdentity(session.getActiveIdentityUUID()).orElse(null);
        if (identity == null)
            return;

        UUID uuid = player.getUniqueId();
        // Predicted health after this hit, computed once before Soul Shield changes the event's
        // damage.
        double finalHealth = player.getHealth() - event.getFinalDamage();
        double potency = 1.0 + (identity.getUpgradeLevel("ability_potency") * 0.15);

        // 1. Soul Shield
        int shieldLvl = identity.getUpgradeLevel("soul_shield");
        // At rank 4 the cooldown is 120000 - 40000 = 80000 ms; rank 10 reaches the 20000 ms floor.
        if (shieldLvl > 0) {
            // Cooldown goes down from 120s to 20s
            long cooldown = Math.max(20000L, 120000L - (10000L * shieldLvl));

            // Proc condition: would hit under 2 hearts (4 health)
            if (finalHealth <= 4.0) {
                // The cooldown is checked only when the hit would leave 4.0 health or less, so
                // ordinary damage never consumes the shield.
                if (isOffCooldown(uuid, "soul_shield", cooldown)) {
                    // Zeroing the damage removes the hit's effect without cancelling the event, so
                    // the heal below starts from the health the player had before the hit.
                    event.setDamage(0.0);

                    // Recover HP
                    double healAmount = (6.0 + (1.5 * shieldLvl)) * potency; // 7.5 to 21 health before potency
                    // Example at rank 5: absorption 2 + 2 = 4, regeneration 2 + 1 = 3 and speed 1
                    // + 1 = 2, all zero-based amplifiers.
                    int absorptionAmp = Math.min(9, 2 + (shieldLvl / 2)); // Amp 2 to 7
                    int regenAmp = Math.min(9, 2 + (shieldLvl / 3)); // Amp 2 to 5
                    int speedAmp = Math.min(4, 1 + (shieldLvl / 5)); // Amp 1 to 3
                    // Only absorption uses this duration; regeneration and speed compute their own
                    // durations of 120 and 100 ticks times potency.
                    int duration = (int) (160 * potency); // 160 ticks (8s)

                    player.setHealth(Math.min(player.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH)
                            .getValue(), player.getHealth() + healAmount));
                    player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, duration, absorptionAmp, false,
                            true));
                    player.addPotionEffect(
                            new PotionEffect(PotionEffectType.REGENERATION, (int) (120 * potency), regenAmp, false,
                                    true));
                    player.addPotionEffect(
                            new PotionEffect(PotionEffectType.SPEED, (int) (100 * potency), speedAmp, false, true));

                    // Stability refund
                    double stabilityRefund = (0.05 + (0.02 * shieldLvl)) * potency; // Restore 5% to 25% stability
                    // The refund is added to the identity's current stability and passed to the
                    // disguise manager, with no bound applied here. Example: rank 5 with potency
                    // 1.15 gives 0.15 * 1.15 = 0.1725, which the message reports as 17% after the
                    // int cast.
                    dm.onStabilityChanged(uuid, identity.getStability() + stabilityRefund);

                    // VFX and SFX
                    player.getWorld().spawnParticle(Particle.LARGE_SMOKE, player.getLocation().add(0, 1, 0), 15, 0.5,
                            0.5, 0.5, 0.05);
                    player.getWorld().spawnParticle(Particle.PORTAL, player.getLocation().add(0, 1, 0), 50, 0.4, 0.8,
                            0.4, 0.1);
                    player.playSound(player.getLocation(), Sound.BLOCK_GLASS_BREAK, 1.5f, 0.5f);
                    player.playSound(player.getLocation(), Sound.ENTITY_ELDER_GUARDIAN_CURSE, 1.0f, 1.2f);

                    TextUtils.sendPremiumMessage(player, "&b✦ &lSoul Shield: &fRitual bond prevented fatal shock &7(Rank "
                            + shieldLvl + "/10, +" + (int) (stabilityRefund * 100) + "% Stability refunded)");
                    handleMasteryProgression(player, identity, 15);
                }
            }
        }

        // 2. Phantom Step
        int stepLvl = identity.getUpgradeLevel("phantom_step");
        // Phantom Step runs after Soul Shield on the same event and ignores the health threshold,
        // so both can fire on one hit.
        if (stepLvl > 0) {
            double chance = 0.25 + (0.03 * stepLvl); // 25% - 55%
            long cooldown = Math.max(5000L, 25000L - (2000L * stepLvl)); // 25s down to 5s
            int duration = (int) ((80 + (20 * stepLvl)) * potency); // 80 - 280 ticks (4-14s)
            // Example at rank 6: chance 0.43, cooldown 25000 - 12000 = 13000 ms and speed
            // amplifier 2 + 2 = 4. The message displays this as Speed 5 because it adds one to the
            // zero-based amplifier.
            int speedAmp = Math.min(9, 2 + (stepLvl / 3)); // Amp 2 to 5

            if (Math.random() < chance) {
                if (isOffCooldown(uuid, "phantom_step", cooldown)) {
                    player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, duration, 0, false, true));
                    player.addPotionEffect(
                            new PotionEffect(PotionEffectType.SPEED, duration, speedAmp, false, true));

                    double stabilityRefund = (0.02 + (0.005 * stepLvl)) * potency; // Restore 2% to 7% stability
                    dm.onStabilityChanged(uuid, identity.getStability() + stabilityRefund);

                    player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation().add(0, 1, 0), 20, 0.3, 0.6,
                            0.3, 0.05);
                    player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 1.2f);

                    TextUtils.sendPremiumMessage(player, "&3✦ &lPhantom Escape: &fVanished into shadow veil. &7(Rank "
                            + stepLvl + "/10, Speed " + (speedAmp + 1) + ")");
                    handleMasteryProgression(player, identity, 8);
                }
            }
        }
    }

    // --- MOVEMENT PASSIVES ---
    @EventHandler(priority = EventPriority.HIGH)
    public void onSprint(PlayerToggleSprintEvent event) {
        // Only the switch into sprinting triggers the dash, and stopping a sprint returns here.
        // This handler does not skip cancelled events.
        if (!event.isSprinting())
            return;

        Player player = event.getPlayer();
        DisguiseManager dm = plugin.getCoreManager().getDisguiseManager();
        if (dm == null || !dm.isDisguised(player.getUniqueId()))
            return;

        DisguiseSession session = dm.getSession(player.getUniqueId()).orElse(null);
        if (session == null)
            return;
        Identity identity = plugin.getIdentityManager().getIdentity(session.getActiveIdentityUUID()).orElse(null);
        if (identity == null)
            return;

        UUID uuid = player.getUniqueId();
        double potency = 1.0 + (identity.getUpgradeLevel("ability_potency") * 0.15);

        // 1. Speed Dash
        int dashLvl = identity.getUpgradeLevel("speed_dash");
        // Unlike the combat passives, there is no chance roll: every sprint start that finds the
        // cooldown expired grants Speed. Example at rank 3: cooldown 12000 ms, duration 105 ticks
        // at potency 1.0 and amplifier 2 + 1 = 3. The 4000 ms floor is only reached at rank 11.
        if (dashLvl > 0) {
            long cooldown = Math.max(4000L, 15000L - (1000L * dashLvl)); // 15s down, 4s minimum
            int duration = (int) ((60 + (15 * dashLvl)) * potency); // 60 - 210 ticks (3-10s)
            int speedAmp = Math.min(9, 2 + (dashLvl / 2)); // Amp 2 to 7

            if (isOffCooldown(uuid, "speed_dash", cooldown)) {
                player.addPotionEffect(
                        new PotionEffect(PotionEffectType.SPEED, duration, speedAmp, false, true));

                player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation().add(0, 0.2, 0), 10, 0.2, 0.1, 0.2,
                        0.02);
                player.playSound(player.getLocation(), Sound.ENTITY_ZOMBIE_VILLAGER_CONVERTED, 0.8f, 2.0f);

                // Each dash gives 2 mastery XP, so it also triggers an asynchronous identity save.
                handleMasteryProgression(player, identity, 2);
            }
        }
    }
}
