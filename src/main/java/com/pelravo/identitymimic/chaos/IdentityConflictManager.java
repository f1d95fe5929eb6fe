package com.pelravo.identitymimic.chaos;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.disguise.DisguiseSession;
import com.pelravo.identitymimic.util.TextUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Manages Identity Conflicts - when several players are registered under the
 * same original UUID while maintaining disguises simultaneously.
 * 
 * <p><b>Mechanics:</b></p>
 * <ul>
 *   <li>Higher stability drain for conflicting players.</li>
 *   <li>Extra heat and random visual glitches for conflicting players.</li>
 *   <li>Narrative messages hinting that "one of you is a lie."</li>
 * </ul>
 * 
 * <p>Tracks groups of players and applies a shared penalty.</p>
 */
public class IdentityConflictManager {

    private final IdentityMimic plugin;

    // Tracks original UUID -> set of disguised player UUIDs
    private final Map<UUID, Set<UUID>> activeConflicts = new ConcurrentHashMap<>();

    // Configuration values
    private double conflictStabilityMultiplier = 2.0; // 2x stability drain
    private double conflictHeatPerTick = 0.5;         // Heat added per tick during conflict

    public IdentityConflictManager(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    /**
     * Initializes configuration values.
     */
    public void initialize() {
        FileConfiguration config = plugin.getConfigManager().getMainConfig();
        // The defaults match the field initializers, so a missing key keeps 2.0 and 0.5.
        conflictStabilityMultiplier = config.getDouble("chaos.identity-conflict.stability-multiplier", 2.0);
        conflictHeatPerTick = config.getDouble("chaos.identity-conflict.heat-per-tick", 0.5);
    }

    /**
     * Registers that a player with the given original UUID is now disguised.
     * If another player already has this original UUID disguised, a conflict is flagged.
     * 
     * @param originalPlayerUUID The player's real UUID
     * @param sessionPlayerUUID The UUID of the player disguised
     */
    public void registerSession(UUID originalPlayerUUID, UUID sessionPlayerUUID) {
        // The set ignores duplicates. Registering the same pair twice still counts once and cannot
        // create a conflict by itself.
        activeConflicts.computeIfAbsent(originalPlayerUUID, k -> ConcurrentHashMap.newKeySet())
            .add(sessionPlayerUUID);
    }

    /**
     * Removes a session from conflict tracking.
     * 
     * @param originalPlayerUUID The player's real UUID
     * @param sessionPlayerUUID The UUID of the player who is no longer disguised
     */
    public void unregisterSession(UUID originalPlayerUUID, UUID sessionPlayerUUID) {
        Set<UUID> sessions = activeConflicts.get(originalPlayerUUID);
        if (sessions != null) {
            sessions.remove(sessionPlayerUUID);
            // Empty sets are dropped, so ticks never walk dead entries and later lookups return
            // null.
            if (sessions.isEmpty()) {
                activeConflicts.remove(originalPlayerUUID);
            }
        }
    }

    /**
     * Checks if a player has an active identity conflict.
     * 
     * @param originalPlayerUUID The player's real UUID
     * @return True if two or more players with this UUID are disguised
     */
    public boolean hasConflict(UUID originalPlayerUUID) {
        Set<UUID> sessions = activeConflicts.get(originalPlayerUUID);
        // One session is not a conflict. Only two or more under the same original UUID count.
        return sessions != null && sessions.size() > 1;
    }

    /**
     * Gets all conflicting session UUIDs for a player.
     * 
     * @param originalPlayerUUID The player's real UUID
     * @return Set of session UUIDs (empty if none are registered)
     */
    public Set<UUID> getConflictingPlayers(UUID originalPlayerUUID) {
        // Returns the stored set itself, not a copy, or an immutable empty set when there is no
        // entry.
        return activeConflicts.getOrDefault(originalPlayerUUID, Collections.emptySet());
    }

    /**
     * Periodic tick for conflicting players.
     * Applies extra heat and triggers visual glitches.
     */
    public void tickConflicts() {
        for (Map.Entry<UUID, Set<UUID>> entry : activeConflicts.entrySet()) {
            Set<UUID> players = entry.getValue();
            if (players.size() <= 1) continue;

            // Each player in conflict gets extra heat
            for (UUID playerUUID : players) {
                Player player = Bukkit.getPlayer(playerUUID);
                if (player == null || !player.isOnline()) continue;

                DisguiseSession session = plugin.getDisguiseManager().getSession(playerUUID).orElse(null);
                if (session == null) continue;

                // Add conflict-specific heat
                session.addHeat(conflictHeatPerTick);

                // Chance of visual glitch (15% per tick per player)
                if (Math.random() < 0.15) {
                    // A 15% roll per player per tick. Both effects last 100 ticks (5 seconds) at
                    // level I.
                    plugin.getPacketManager().sendConflictGlitch(session);
                    player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 100, 0));
                    player.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 100, 0));
                }

                // Chance of "identity paradox" action bar message (5% per tick)
                if (Math.random() < 0.05) {
                    TextUtils.sendActionBar(player,
                        "§c§l⚠ §4IDENTITY PARADOX §c§l⚠ §7Multiple instances detected");
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BIT, 0.3f, 0.5f);
                }

                // Chance of cryptic conflict message (0.5% per tick)
                if (Math.random() < 0.005) {
                    // This group-wide message is rolled once per member, so a group of three gets
                    // three 0.5% chances per tick. A hit goes to every online member.
                    String originalName = Bukkit.getOfflinePlayer(entry.getKey()).getName();
                    // An offline player who was never seen can have a null name, so a fallback is
                    // used.
                    if (originalName == null) originalName = "Unknown";

                    String msg = "§8[§4§k!!!§8] §7The essence of §f" + originalName + " §7is splitting. §cOne of you is a lie.";

                    // Send to ALL conflicting players with a phantom touch
                    for (UUID pUUID : players) {
                        Player p = Bukkit.getPlayer(pUUID);
                        if (p != null) {
                            p.sendMessage("");
                            p.sendMessage(msg);
                            p.sendMessage("");
                            p.playSound(p.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.3f, 0.5f);
                        }
                    }
                }

                // Reality Leak (Rare - 0.2% per tick)
                // Each conflicting player glimpses the names of the others
                if (Math.random() < 0.002) {
                    // With n online members, each one receives n-1 titles back to back, and each
                    // title replaces the one before it. Timings are 5, 20 and 5 ticks for fade-in,
                    // stay and fade-out.
                    for (UUID pUUID : players) {
                        Player p = Bukkit.getPlayer(pUUID);
                        if (p == null) continue;

                        for (UUID otherUUID : players) {
                            if (otherUUID.equals(pUUID)) continue;
                            Player other = Bukkit.getPlayer(otherUUID);
                            if (other == null) continue;

                            // Briefly show the other's name in a title
                            p.sendTitle("§4§kXXX", "§7Glimpse: §f" + other.getName(), 5, 20, 5);
                            p.playSound(p.getLocation(), Sound.BLOCK_GLASS_BREAK, 0.5f, 0.5f);

                            // Chance of a paradox whisper
                            if (Math.random() < 0.2) {
                                TextUtils.sendPremiumMessage(p, "&7From " + other.getName() + ": &fStop following me. I'm the real one.");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets the stability drain multiplier for a conflicting player.
     * 
     * @param originalPlayerUUID The player's real UUID
     * @return The configured conflict multiplier if conflicting, 1.0 otherwise
     */
    public double getStabilityMultiplier(UUID originalPlayerUUID) {
        // The multiplier is applied only while two or more sessions share the UUID. At the default
        // 2.0, stability drain doubles.
        return hasConflict(originalPlayerUUID) ? conflictStabilityMultiplier : 1.0;
    }
}
