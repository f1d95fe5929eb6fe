package com.pelravo.identitymimic.stability;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.core.PlayerData;
import com.pelravo.identitymimic.disguise.BreakReason;
import com.pelravo.identitymimic.disguise.DisguiseSession;
import com.pelravo.identitymimic.identity.Identity;

import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Per-second energy accounting: drains while the player is disguised, regenerates otherwise.
 */
public class EnergyManager {

    private final IdentityMimic plugin;
    
    // Config values
    private double baseDrainPerSecond;
    private double baseRegenPerSecond;

    public EnergyManager(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        FileConfiguration config = plugin.getConfigManager().getConfig("config.yml");
        
        // Using "energy.base-drain" and "energy.base-regen" in config if they exist, otherwise defaults
        baseDrainPerSecond = config.getDouble("energy.base-drain", 0.1);
        // Defaults are 0.1 drain and 0.5 regen per second. initialize must run before tickEnergy,
        // or both rates stay 0.0.
        baseRegenPerSecond = config.getDouble("energy.base-regen", 0.5);
    }

    /**
     * Called every second to process energy changes for a player.
     */
    public void tickEnergy(Player player) {
        UUID uuid = player.getUniqueId();
        PlayerData data = plugin.getCoreManager().getPlayerDataManager().getPlayerData(uuid);
        
        boolean isDisguised = plugin.getDisguiseManager().isDisguised(uuid);
        
        if (isDisguised) {
            handleDrain(player, data);
        } else {
            handleRegen(player, data);
        }
    }

    private void handleDrain(Player player, PlayerData data) {
        DisguiseSession session = plugin.getDisguiseManager().getSession(player.getUniqueId()).orElse(null);
        if (session == null || !session.isDisguised()) return;

        Identity identity = plugin.getIdentityManager().getIdentity(session.getActiveIdentityUUID()).orElse(null);
        if (identity == null) return;

        // Energy capacity upgrade raises the max energy pool
        int capacityLvl = identity.getUpgradeLevel("energy_capacity");
        // Max energy is recomputed only while disguised. Regen compares against whatever value the
        // last drain tick set.
        double upgradedMaxEnergy = 100.0 + (capacityLvl * 20.0); // e.g. Level 3 => 160 max energy
        data.setMaxEnergy(upgradedMaxEnergy);
        
        // Energy drain uses the identity tier multiplier, scaled by unlocks
        double tierMultiplier = identity.getTier().getStabilityDecayMultiplier();

        double efficiencyMultiplier = 1.0;
        if (identity.hasUnlock("energy_efficiency")) {
            efficiencyMultiplier *= 0.85;  // 15% reduction
        }
        // Ritual duration upgrade lowers the drain
        int durLvl = identity.getUpgradeLevel("ritual_duration");
        if (durLvl > 0) {
            // Level 3 gives 0.7, and level 5 or higher bottoms out at 0.5. With the efficiency
            // unlock, level 3 gives 0.85 × 0.7 = 0.595.
            efficiencyMultiplier *= Math.max(0.5, 1.0 - (0.10 * durLvl)); // 10% reduction per level, min 50%
        }
        
        // Example with a tier multiplier of 1.0: 0.1 × 1.0 × 0.595 ≈ 0.06 per second.
        double totalDrain = baseDrainPerSecond * tierMultiplier * efficiencyMultiplier;
        
        // Increase drain if near players
        long nearbyPlayers = player.getWorld().getPlayers().stream()
                .filter(p -> !p.equals(player))
                .filter(p -> p.getLocation().distanceSquared(player.getLocation()) < 400) // 20 blocks
                .count();

        if (nearbyPlayers > 0) {
            // Three nearby players give ×1.3. There is no cap.
            totalDrain *= (1.0 + (nearbyPlayers * 0.1)); // +10% per player
        }

        // We subtract the drain directly from the energy pool
        double newEnergy = data.getEnergy() - totalDrain;
        // Energy may go below zero here. It is not clamped.
        data.setEnergy(newEnergy);

        // Breaks on the same tick that energy reaches zero or below.
        if (newEnergy <= 0) {
            // Break the disguise immediately
            plugin.getDisguiseManager().breakDisguise(player.getUniqueId(), BreakReason.ENERGY_DEPLETED);
        }
    }

    private void handleRegen(Player player, PlayerData data) {
        // The addition below is not clamped: 99.8 + 0.75 gives 100.55 before setEnergy sees it.
        if (data.getEnergy() >= data.getMaxEnergy()) return;

        double regen = baseRegenPerSecond;

        // Standing still (almost no velocity) gives a regen bonus
        if (player.getVelocity().lengthSquared() < 0.001) {
            regen *= 1.5;
        }

        data.setEnergy(data.getEnergy() + regen);
    }
}
