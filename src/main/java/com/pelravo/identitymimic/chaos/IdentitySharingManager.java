package com.pelravo.identitymimic.chaos;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.core.DebugLogger;
import com.pelravo.identitymimic.identity.Identity;
import com.pelravo.identitymimic.util.SoundUtil;
import com.pelravo.identitymimic.util.TextUtils;
import com.pelravo.identitymimic.vault.IdentityVault;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Manages the Identity Sharing mechanic.
 * <p>
 * When a player shares an identity with a nearby player:
 * <ul>
 *   <li>The identity is removed from the sender's Vault and added to the recipient's Vault</li>
 *   <li>The shared identity loses stability</li>
 *   <li>If "infected" mode: the identity is heavily corrupted</li>
 *   <li>Both players gain Heat</li>
 * </ul>
 *
 * Risk factors:
 * <ul>
 *   <li>Both players receive visual/audio effects</li>
 *   <li>Transfer cooldown prevents spam</li>
 * </ul>
 */
public class IdentitySharingManager {

    private final IdentityMimic plugin;
    private final Map<UUID, Long> shareCooldowns = new ConcurrentHashMap<>();

    private long shareCooldownMs = 60000L;
    private double stabilityPenalty = 0.15;
    private double maxShareDistance = 8.0;

    public IdentitySharingManager(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        loadConfig();
    }

    private void loadConfig() {
        FileConfiguration config = plugin.getConfigManager().getMainConfig();
        // The config value is in seconds; the default of 60 becomes 60000 ms.
        this.shareCooldownMs = config.getLong("chaos.sharing.cooldown-seconds", 60) * 1000L;
        this.stabilityPenalty = config.getDouble("chaos.sharing.stability-penalty", 0.15);
        this.maxShareDistance = config.getDouble("chaos.sharing.max-distance", 8.0);
    }

    /**
     * Shares a disguised identity with another player.
     *
     * @param sender    The player sharing their identity
     * @param recipient The player receiving the identity
     * @param identity  The identity being shared
     * @param infected  If true, corrupt the identity before transfer
     * @return true if transfer was successful
     */
    public boolean shareIdentity(Player sender, Player recipient, Identity identity, boolean infected) {
        UUID senderUUID = sender.getUniqueId();
        UUID recipientUUID = recipient.getUniqueId();

        // Can't share with yourself
        if (senderUUID.equals(recipientUUID)) {
            sender.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() + "&cYou can't share an identity with yourself!"));
            return false;
        }

        // Check cooldown
        if (isOnCooldown(senderUUID)) {
            int remaining = getCooldownRemainingSeconds(senderUUID);
            sender.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() +
                    "&cShare on cooldown! &7(" + remaining + "s remaining)"));
            return false;
        }

        // Check distance
        Location senderLoc = sender.getLocation();
        Location recipientLoc = recipient.getLocation();
        // The world is compared first because Bukkit's Location.distance throws when the two
        // locations are in different worlds.
        boolean sameWorld = senderLoc.getWorld().equals(recipientLoc.getWorld());
        if (!sameWorld || senderLoc.distance(recipientLoc) > maxShareDistance) {
            sender.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() +
                    "&cYou must be within &f" + (int) maxShareDistance + " blocks &cof the recipient!"));
            DebugLogger.log("Chaos", "&c[Share-Fail] Distance too far: "
                    + (sameWorld ? String.valueOf(senderLoc.distance(recipientLoc)) : "other world"));
            return false;
        }

        // Check if recipient can store this identity
        IdentityVault recipientVault = plugin.getVaultManager().getVault(recipientUUID);
        // Storage is checked before anything changes, so a refusal leaves the sender's vault
        // untouched.
        if (!recipientVault.canStore(identity)) {
            sender.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() +
                    "&c" + recipient.getName() + "'s vault is full or can't store this tier!"));
            DebugLogger.log("Chaos", "&c[Share-Fail] Recipient vault full: " + recipient.getName());
            return false;
        }

        // --- All checks passed, execute the transfer ---

        // 1. Remove from sender's vault
        IdentityVault senderVault = plugin.getVaultManager().getVault(senderUUID);
        // The order matters: the identity leaves the sender, takes the stability loss, then is
        // added to the recipient. The recipient therefore receives the weakened identity.
        senderVault.removeIdentity(identity.getId());

        // 2. Apply stability penalty to shared identity
        double oldStability = identity.getStability();
        // Infected shares set corruption to 0.95 and remove 0.5 stability. Normal shares remove
        // the configured chaos.sharing.stability-penalty.
        if (infected) {
            // Infected mode: maximize corruption, heavy stability loss
            identity.setCorruption(0.95);
            identity.removeStability(0.5);
        } else {
            // Normal share: configured stability loss
            identity.removeStability(stabilityPenalty);
        }

        // 3. Transfer identity to recipient
        identity.setObtainedBy(recipientUUID);
        recipientVault.addIdentity(identity);

        // 4. Set cooldown
        shareCooldowns.put(senderUUID, System.currentTimeMillis() + shareCooldownMs);

        // 5. Visual & audio effects
        senderLoc.getWorld().strikeLightningEffect(senderLoc);
        // Durations are in ticks. Blindness lasts 40 ticks (2 s). Weakness lasts 100 ticks (5 s)
        // at amplifier 1.
        SoundUtil.applyPotionEffect(sender, "BLINDNESS", null, 40, 0);
        SoundUtil.applyPotionEffect(sender, "WEAKNESS", null, 100, 1);
        SoundUtil.playSound(sender, senderLoc, "ENTITY_WARDEN_SONIC_BOOM", "ENTITY_ENDERMAN_TELEPORT", 1.0f, 0.5f);

        // Particle effects for sender
        sender.getWorld().spawnParticle(Particle.PORTAL, senderLoc.add(0, 1, 0), 100, 0.5, 1, 0.5, 0.5);

        // Recipient effects
        SoundUtil.applyPotionEffect(recipient, "NAUSEA", "CONFUSION", 100, 0);
        SoundUtil.applyPotionEffect(recipient, "SLOWNESS", "SLOW", 60, 2);
        SoundUtil.playSound(recipient, recipientLoc, "ENTITY_ELDER_GUARDIAN_CURSE", "ENTITY_ENDERMAN_TELEPORT", 1.0f, 0.8f);

        // Particle effects for recipient
        SoundUtil.spawnParticle(recipientLoc.add(0, 1, 0), "SCULK_SOUL", "SOUL", 80, 0.5, 1, 0.5, 0.2);

        // 6. Add heat to both players
        if (plugin.getDisguiseManager() != null) {
            plugin.getDisguiseManager().getSession(senderUUID).ifPresent(session -> {
                session.addHeat(30.0);
            });

            plugin.getDisguiseManager().getSession(recipientUUID).ifPresent(session -> {
                session.addHeat(30.0);
            });
        }

        // 7. Visual line/beam between them (particle trail)
        spawnTransferBeam(senderLoc, recipientLoc);

        // 8. Notify both players
        sender.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() +
                "&aYou shared the identity of &f&l" + identity.getOriginalPlayerName() + " &awith &f" + recipient.getName()));
        sender.sendMessage(TextUtils.color("  &7Stability: &e" + String.format("%.0f%%", oldStability * 100) +
                " &7→ &e" + String.format("%.0f%%", identity.getStability() * 100) +
                " &8(−" + String.format("%.0f%%", stabilityPenalty * 100) + ")"));

        recipient.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() +
                "&d✦ &f" + sender.getName() + " &ashared the identity of &f&l" + identity.getOriginalPlayerName() + " &awith you!"));
        recipient.sendMessage(TextUtils.color("  &7Tier: &e" + identity.getTier().name() +
                " &7| Stability: &e" + String.format("%.0f%%", identity.getStability() * 100)));

        DebugLogger.log("Chaos", "&d[Share] &f" + sender.getName() + " → " + recipient.getName() +
                " | Identity: &b" + identity.getOriginalPlayerName());

        return true;
    }

    /**
     * Spawns a particle beam between two points.
     */
    private void spawnTransferBeam(Location from, Location to) {
        double distance = from.distance(to);
        // The beam uses four particles per block, so 8 blocks gives 32 particles spaced 0.25
        // apart. Points run from `from` up to one step short of `to`. Below 0.25 blocks the count
        // is 0 and no particles are spawned.
        int particles = (int) (distance * 4);

        double dx = (to.getX() - from.getX()) / particles;
        double dy = (to.getY() - from.getY()) / particles;
        double dz = (to.getZ() - from.getZ()) / particles;

        Particle beamParticle = SoundUtil.getParticle("SOUL_FIRE_FLAME", "FLAME");

        for (int i = 0; i < particles; i++) {
            Location point = from.clone().add(dx * i, dy * i, dz * i);
            from.getWorld().spawnParticle(beamParticle, point, 1, 0, 0, 0, 0);
        }
    }

    // --- Cooldown Management ---

    public boolean isOnCooldown(UUID playerUUID) {
        // Expired entries are removed here when they are checked.
        Long expires = shareCooldowns.get(playerUUID);
        if (expires == null) return false;
        if (System.currentTimeMillis() >= expires) {
            shareCooldowns.remove(playerUUID);
            return false;
        }
        return true;
    }

    public void clearCooldown(UUID playerUUID) {
        shareCooldowns.remove(playerUUID);
    }

    public int getCooldownRemainingSeconds(UUID playerUUID) {
        Long expires = shareCooldowns.get(playerUUID);
        if (expires == null) return 0;
        long remaining = expires - System.currentTimeMillis();
        // Rounds up, so 1500 ms left shows as 2 seconds.
        return remaining > 0 ? (int) Math.ceil(remaining / 1000.0) : 0;
    }
}
