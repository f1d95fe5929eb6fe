package com.pelravo.identitymimic.core;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.util.TextUtils;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Manages player progression, experience awards, and level-up mechanics.
 * 
 * <p>Coordinates with PlayerDataManager to handle XP awards and level-up notifications.
 * Provides feedback to players through chat messages and sound effects.
 * 
 * @see PlayerData
 */
public class ProgressionManager {
    
    private final IdentityMimic plugin;
    private final PlayerDataManager playerDataManager;
    
    /**
     * Creates a new ProgressionManager.
     * 
     * @param plugin Plugin instance
     * @param playerDataManager PlayerDataManager for accessing player profiles
     */
    public ProgressionManager(IdentityMimic plugin, PlayerDataManager playerDataManager) {
        this.plugin = plugin;
        this.playerDataManager = playerDataManager;
    }
    
    /**
     * Awards experience to a player and handles level-up.
     * 
     * <p>Displays action bar message with XP gained and reason, plus level-up notification
     * if the player leveled up.
     * 
     * @param player Player to award XP to
     * @param amount Amount of XP to award
     * @param reason Reason for XP award (for player feedback)
     */
    public void awardXP(Player player, int amount, String reason) {
        // This mirrors the guard in addXP, so zero or negative awards send no message.
        if (amount <= 0) return;
        
        PlayerData data = playerDataManager.getPlayerData(player);
        // The level is captured before addXP so that a level change can be detected afterwards.
        int oldLevel = data.getLevel();
        
        // XP is applied immediately on the calling thread. Only the player feedback is deferred to
        // the entity's thread.
        data.addXP(amount);
        // Read now, so a later award before the task runs does not change this one's level-up.
        int newLevel = data.getLevel();
        
        // Send XP gain message on the player's region thread (Folia-safe)
        plugin.getCoreManager().getFoliaLib().getScheduler()
            .runAtEntity(player, task -> {
                com.pelravo.identitymimic.util.TextUtils.sendActionBar(
                    player, 
                    "&d+ " + amount + " XP &7(" + reason + ")"
                );
                
                // Check for level up
                if (newLevel > oldLevel) {
                    // A jump over several levels produces one announcement carrying the final
                    // level.
                    handleLevelUp(player, oldLevel, newLevel);
                }
            });
    }
    
    /**
     * Handles level-up for a player.
     * 
     * <p>Displays level-up notification with stat bonuses and plays celebration sounds.
     * 
     * @param player Player who leveled up
     * @param from Previous level
     * @param to New level
     */
    private void handleLevelUp(Player player, int from, int to) {
        player.sendMessage("");
        player.sendMessage(com.pelravo.identitymimic.util.TextUtils.centerText(
            com.pelravo.identitymimic.util.TextUtils.color("&d&l⭐ LEVEL UP! ⭐")
        ));
        player.sendMessage(com.pelravo.identitymimic.util.TextUtils.centerText(
            com.pelravo.identitymimic.util.TextUtils.color("&7You have reached &fLevel " + to + "&7!")
        ));
        // This is recomputed from the level rather than read from getStabilityBonus, so formula
        // changes must be made in both places. Level 11 shows +20.0%.
        player.sendMessage(com.pelravo.identitymimic.util.TextUtils.centerText(
            com.pelravo.identitymimic.util.TextUtils.color("&8» &fStability Bonus: &a+" + String.format("%.1f", (to - 1) * 2.0) + "%")
        ));
        // This is recomputed rather than read from getHeatReductionMultiplier. Level 11 shows
        // +10%.
        player.sendMessage(com.pelravo.identitymimic.util.TextUtils.centerText(
            com.pelravo.identitymimic.util.TextUtils.color("&8» &fHeat Reduction: &a+" + ((to - 1) * 1) + "%")
        ));
        
        // Fires when the award reaches or passes a multiple of five (5, 10, 15 and so on), with one
        // line however many it passes.
        if (to / 5 > from / 5) {
            player.sendMessage(com.pelravo.identitymimic.util.TextUtils.centerText(
                com.pelravo.identitymimic.util.TextUtils.color("&8» &6&l+1 Vault Slot Unlocked!")
            ));
        }
        
        player.sendMessage("");
        
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 0.8f);
        player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.5f, 1.2f);
    }
}
