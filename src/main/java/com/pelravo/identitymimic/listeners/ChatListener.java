package com.pelravo.identitymimic.listeners;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.disguise.DisguiseSession;
import com.pelravo.identitymimic.identity.Identity;
import com.pelravo.identitymimic.util.TextUtils;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Paper chat listener that runs at HIGHEST priority on uncancelled messages. It swaps the sender's
 * display name for the disguised one and replaces the chat renderer.
 */
public class ChatListener implements Listener {

    private final IdentityMimic plugin;

    public ChatListener(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        
        // SECURITY: Refuse to spoof if player is in bypass mode
        if (plugin.getDisguiseManager().shouldBypassChatSpoof(player.getUniqueId())) {
            // CRITICAL: Reset any display names that might have been left behind
            player.displayName(Component.text(player.getName()));
            // Both the Adventure display name and the legacy string are reset, so a fake name set
            // by an earlier disguised message does not carry over. Each early-return branch below
            // does the same.
            player.setDisplayName(player.getName());
            return; // Let default Bukkit handle it
        }

        Optional<DisguiseSession> sessionOpt = plugin.getDisguiseManager().getSession(player.getUniqueId());
        if (sessionOpt.isEmpty()) {
            // CRITICAL: Ensure nickname is removed if not disguised
            player.displayName(Component.text(player.getName()));
            player.setDisplayName(player.getName());
            return; // Not disguised, let default Bukkit handle it
        }

        DisguiseSession session = sessionOpt.get();

        // Runtime validation
        Optional<Identity> identityOpt = plugin.getIdentityManager().getIdentity(session.getActiveIdentityUUID());
        if (identityOpt.isEmpty()) {
            // CRITICAL: Clear name on error fallback
            player.displayName(Component.text(player.getName()));
            player.setDisplayName(player.getName());
            return;
        }

        Identity identity = identityOpt.get();
        
        // CHECK: Does the player meet the minimum level requirements to speak?
        // Verify against Player Level, Vanilla Level, and Identity Mastery
        int playerLevel    = plugin.getCoreManager().getPlayerDataManager().getPlayerData(player).getLevel();
        int vanillaLevel   = player.getLevel();
        // Speech is blocked only when all three levels are below 5; any single one reaching 5 is
        // enough. E.g. mastery 2, player level 3, vanilla level 7 is allowed to speak.
        if (identity.getMasteryLevel() < 5 && playerLevel < 5 && vanillaLevel < 5) {
            event.setCancelled(true);
            TextUtils.sendWarningMessage(player, "&cYour voice is too unstable! &7Reach level 5 (Player or Vanilla) or master this identity to speak.");
            player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_DEATH, 0.5f, 0.5f);
            return;
        }

        // Get the spoofed name at display-time
        String fakeName = session.getDisguisedName();
        
        // Use Component strategy for nicknames
        Component fakeNameComponent = Component.text(fakeName, NamedTextColor.WHITE);
        
        // CRITICAL: Use proper API to update display name
        player.displayName(fakeNameComponent);
        player.setDisplayName(fakeName); // Legacy plugin sync

        // CRITICAL: Paper chat renderer for spoofing the username in chat
        event.renderer((source, sourceDisplayName, message, viewer) -> {
            // The renderer ignores sourceDisplayName and builds "<fakeName> message" from the
            // captured component, so every viewer gets the same line.
            return Component.empty()
                .append(Component.text("<"))
                .append(fakeNameComponent) // Use the disguised nickname
                .append(Component.text("> "))
                .append(message);
        });

        // Grant small Mastery XP for conversation
        identity.addMasteryXP(2);

        // Reduce stability slightly for talking (0.005 per message)
        double newStab = Math.max(0.00, session.getCurrentStability() - 0.005);
        // Stability is floored at zero before it is reported: 0.003 - 0.005 gives 0.0, not -0.002.
        plugin.getDisguiseManager().onStabilityChanged(player.getUniqueId(), newStab);
    }
}
