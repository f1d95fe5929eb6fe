/*
 * Turns a player kill into an identity reward for the killer. Deaths with no killing player are
 * ignored. If the victim is already in the killer's vault, that identity is refreshed, subject to
 * a farming cooldown for each killer-victim pair. Otherwise a new identity of a random tier is
 * resolved asynchronously and added to the vault. The map of last refresh times is the only state
 * held between deaths, and every branch writes a debug line to the plugin logger.
 */
package com.pelravo.identitymimic.listeners;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.identity.Identity;
import com.pelravo.identitymimic.identity.IdentityTier;
import com.pelravo.identitymimic.util.RandomUtil;
import com.pelravo.identitymimic.util.TextUtils;
import com.pelravo.identitymimic.vault.IdentityVault;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public class PlayerDeathListener implements Listener {

    private final IdentityMimic plugin;

    // Rate limiting: (Killer UUID:Victim UUID) -> Last kill timestamp (Epoch Millis)
    private final Map<String, Long> lastKillTimestamps = new ConcurrentHashMap<>();

    public PlayerDeathListener(IdentityMimic plugin) {
        this.plugin = plugin;
        plugin.getLogger().info("DEBUG: PlayerDeathListener instantiated");
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        // getKiller returns the player credited with the kill, or null when no player is credited,
        // such as deaths from the environment.
        Player killer = victim.getKiller();

        plugin.getLogger().info("DEBUG: onPlayerDeath triggered for " + victim.getName() + " (Killer: "
                + (killer != null ? killer.getName() : "null") + ")");

        if (killer == null) {
            plugin.getLogger().info("DEBUG: Killer is null, skipping identity drop.");
            return;
        }

        // Drop chance is fixed at 1.0 (always drops)
        double dropChance = 1.0;
        // With dropChance at 1.0, this return is taken only if RandomUtil.random() yields more
        // than 1.0.
        if (RandomUtil.random() > dropChance) {
            plugin.getLogger().info("DEBUG: Drop chance failed.");
            return;
        }

        UUID victimUUID = victim.getUniqueId();
        String victimName = victim.getName();
        UUID killerUUID = killer.getUniqueId();

        // Pick a random tier
        IdentityTier tier = RandomUtil.randomTier();

        // 1. Check if killer already has this victim in their vault
        IdentityVault vault = plugin.getVaultManager().getVault(killerUUID);
        // An existing entry is matched by the victim's current name, not by UUID.
        Optional<Identity> existingOpt = vault.getIdentityByName(victimName);

        if (existingOpt.isPresent()) {
            // Farming check/cooldown
            String key = killerUUID.toString() + ":" + victimUUID.toString();
            long now = System.currentTimeMillis();
            long lastKill = lastKillTimestamps.getOrDefault(key, 0L);
            long cooldownMs = 10 * 60 * 1000L; // 10 minutes cooldown

            // Example: if the last refresh was 125000 ms ago, then 600000 - 125000 = 475000 ms
            // remain, shown as 7m 55s. A pair with no recorded time reads 0 and passes.
            if (now - lastKill < cooldownMs) {
                long remainingSec = (cooldownMs - (now - lastKill)) / 1000;
                long remainingMin = remainingSec / 60;
                long remainingSecMod = remainingSec % 60;
                plugin.getLogger().info("DEBUG: Farming cooldown active for killer " + killer.getName() + " on victim "
                        + victimName);
                com.pelravo.identitymimic.util.TextUtils.sendWarningMessage(killer,
                        plugin.getConfigManager().getMainConfig()
                                .getString("messages.errors.farming-cooldown",
                                        "&cYou killed {victim} too recently! Cooldown: {min}m {sec}s.")
                                .replace("{victim}", victimName)
                                .replace("{min}", String.valueOf(remainingMin))
                                .replace("{sec}", String.valueOf(remainingSecMod)));
                return;
            }

            // Refresh existing identity
            Identity existing = existingOpt.get();
            // The refresh restores full stability and restarts expiry from now, using the
            // identity's own tier duration converted from seconds to milliseconds.
            existing.setStability(1.0);
            existing.setExpiryTime(System.currentTimeMillis() + (existing.getTier().getDurationSeconds() * 1000L));

            // Save to database asynchronously
            plugin.getVaultManager().saveVaultAsync(vault);

            // Update rate limit timestamp
            lastKillTimestamps.put(key, now);

            plugin.getLogger()
                    .info("DEBUG: Refreshed existing identity for " + victimName + " in " + killer.getName() + "'s vault.");

            // Notify killer
            com.pelravo.identitymimic.util.TextUtils.sendPremiumMessage(killer,
                    plugin.getConfigManager().getMainConfig()
                            .getString("messages.death.identity-refreshed",
                                    "&bYou've refreshed the stability and duration of &f{victim}&b's identity!")
                            .replace("{victim}", victimName));
            return;
        }

        // The first capture of a victim records no timestamp, so the farming cooldown only starts
        // counting from the first refresh.
        plugin.getLogger().info("DEBUG: Attempting to resolve identity for " + victimName + " (Tier: " + tier + ")");

        // 2. Resolve identity asynchronously
        plugin.getIdentityManager().resolveAndCreateIdentityAsync(
                victimUUID,
                victimName,
                tier,
                killerUUID,
                identity -> {
                    plugin.getLogger().info("DEBUG: resolveAndCreateIdentityAsync callback for " + victimName);
                    // The killer is looked up again by UUID because the resolve completes later
                    // and they may have left; in that case the resolved identity is not stored.
                    Player killerNow = plugin.getServer().getPlayer(killerUUID);
                    if (killerNow == null) {
                        plugin.getLogger().info("DEBUG: Killer offline during callback, dropping identity.");
                        return;
                    }

                    // Add to killer's vault
                    if (plugin.getVaultManager().addToVault(killerUUID, identity)) {
                        plugin.getLogger().info("DEBUG: Identity added to vault for " + killerNow.getName());
                        // Notify killer
                        com.pelravo.identitymimic.util.TextUtils.sendPremiumMessage(killerNow,
                                plugin.getConfigManager().getMainConfig()
                                        .getString("messages.death.identity-obtained",
                                                "&bYou've obtained the identity of &f{victim}&b!")
                                        .replace("{victim}", victimName));
                    } else {
                        // Reached when addToVault returns false, which this code reports as a full
                        // vault. The XP action bar below is sent in either case, with 25 and the
                        // reason written as fixed text into the configured template.
                        plugin.getLogger().info("DEBUG: Vault full for " + killerNow.getName());
                        com.pelravo.identitymimic.util.TextUtils.sendWarningMessage(killerNow,
                                plugin.getConfigManager().getMainConfig()
                                        .getString("messages.errors.vault-full",
                                                "Your vault is full! Delete an identity or upgrade."));
                    }

                    // XP feedback on the action bar
                    com.pelravo.identitymimic.util.TextUtils.sendActionBar(killerNow,
                            plugin.getConfigManager().getMainConfig()
                                    .getString("messages.progression.xp-gained",
                                            "&a+{xp} XP &7({reason})")
                                    .replace("{xp}", "25")
                                    .replace("{reason}", "Kill with identity"));
                });
    }
}
