package com.pelravo.identitymimic.listeners;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.disguise.DisguiseManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissionAttachment;

/**
 * Handles player join and quit.
 */
public class PlayerLoginListener implements Listener {

    private final IdentityMimic plugin;

    public PlayerLoginListener(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    /**
     * Trigger at LOWEST priority to modify permissions for DiscordSRV
     * before any other plugin reacts to the join event.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoinLowest(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Check if player is currently disguised
        DisguiseManager disguiseManager = plugin.getCoreManager().getDisguiseManager();
        // LOWEST runs before other plugins' join handlers, so the message and permission are set
        // before DiscordSRV reacts.
        if (disguiseManager.isDisguised(player.getUniqueId())) {
            // Must disable join message so it doesn't leak before DiscordSRV processes it
            event.joinMessage(null);

            // Apply the active disguise display name state
            disguiseManager.getSession(player.getUniqueId()).ifPresent(session -> {
                player.setDisplayName(session.getDisguisedName());
                player.setPlayerListName(session.getDisguisedName());
            });

            // Give dynamic permission to completely suppress DiscordSRV broadcast
            PermissionAttachment attachment = player.addAttachment(plugin);
            attachment.setPermission("discordsrv.silentjoin", true);

            plugin.getCoreManager().getFoliaLib().getScheduler().runLater(() -> {
                // Exceptions are ignored since the player may have left before the removal runs.
                try {
                    player.removeAttachment(attachment);
                } catch (Exception ignored) {
                }
            }, 10L); // 10 ticks
        }
    }

    /**
     * Trigger at NORMAL priority to setup standard core systems (Vaults, Cache)
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Setup empty/loaded vault safely in cache
        plugin.getVaultManager().getVault(player.getUniqueId());

        // Cache the player's skin
        plugin.getIdentityManager().cacheSkin(player);

        // Load player data into cache
        plugin.getCoreManager().getPlayerDataManager().getPlayerData(player.getUniqueId());

        if (plugin.getConfigManager().isDebugMode()) {
            plugin.getLogger().info("Player joined: " + player.getName() + " (" + player.getUniqueId() + ")");
        }
    }

    /**
     * Trigger at LOWEST priority to modify permissions before DiscordSRV broadcast
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerQuitLowest(PlayerQuitEvent event) {
        DisguiseManager disguiseManager = plugin.getCoreManager().getDisguiseManager();
        // The attachment is not removed, as the player is leaving.
        if (disguiseManager.isDisguised(event.getPlayer().getUniqueId())) {
            // Disable quit message so DiscordSRV doesn't broadcast it
            event.quitMessage(null);

            // Apply temporary permission suppression
            PermissionAttachment attachment = event.getPlayer().addAttachment(plugin);
            attachment.setPermission("discordsrv.silentquit", true);
        }
    }

    /**
     * Trigger at NORMAL priority to safely save Vault and clean up cache
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Save the player's vault asynchronously
        plugin.getVaultManager().saveVaultAsync(plugin.getVaultManager().getVault(player.getUniqueId()));

        // Unload player data from memory to prevent memory leaks
        plugin.getCoreManager().getPlayerDataManager().unloadPlayer(player.getUniqueId());

        if (plugin.getConfigManager().isDebugMode()) {
            plugin.getLogger().info("Player quit: " + player.getName());
        }
    }
}
