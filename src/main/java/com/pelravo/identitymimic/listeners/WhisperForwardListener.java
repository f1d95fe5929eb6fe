package com.pelravo.identitymimic.listeners;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.disguise.DisguiseManager;
import com.pelravo.identitymimic.disguise.DisguiseSession;
import com.pelravo.identitymimic.disguise.DisguiseState;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Handles whisper commands. A disguised player can't be whispered by their real name, and whispers
 * to a disguised name are delivered to whoever wears it.
 */
public class WhisperForwardListener implements Listener {

    private final IdentityMimic plugin;
    /**
     * Compared after lowercasing and stripping any "namespace:" prefix.
     */
    private static final Set<String> WHISPER_COMMANDS = Set.of("msg", "tell", "w", "whisper", "pm", "message", "t");

    public WhisperForwardListener(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    /**
     * Whispers that are already cancelled are ignored. HIGHEST means a cancellation here comes
     * after lower-priority listeners.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        String message = event.getMessage();
        if (message.isEmpty() || !message.startsWith("/")) return;

        // "/minecraft:msg Steve hi  there" gives the command msg, the target Steve and the message
        // "hi there". A command with no message text is left alone.
        String[] parts = message.substring(1).split("\\s+");
        if (parts.length < 3) return; // Not enough args

        String command = parts[0].toLowerCase();
        if (command.contains(":")) {
            command = command.substring(command.lastIndexOf(":") + 1);
        }

        if (!WHISPER_COMMANDS.contains(command)) return;

        String targetName = parts[1];
        String whisperMessage = String.join(" ", Arrays.copyOfRange(parts, 2, parts.length));
        Player sender = event.getPlayer();
        DisguiseManager disguiseManager = plugin.getCoreManager().getDisguiseManager();
        if (disguiseManager == null) return;

        // A disguised player must not be reachable under their real name. getPlayer would also
        // match the alias (the profile name); getPlayerExact matches the login name only.
        Player targetPlayer = Bukkit.getPlayerExact(targetName);
        // The whisper is cancelled and the sender is told the player was not found.
        if (targetPlayer != null && disguiseManager.isDisguised(targetPlayer.getUniqueId())) {
            event.setCancelled(true);
            sender.sendMessage(ChatColor.RED + "Error: Player not found.");
            return;
        }

        // Is an undisguised player with targetName online?
        boolean targetIsRealAndOnline = false;
        Player realTarget = Bukkit.getPlayerExact(targetName);
        if (realTarget != null && !disguiseManager.isDisguised(realTarget.getUniqueId())) {
            targetIsRealAndOnline = true;
        }

        // Forward the whisper to every online player currently disguised as the target name
        boolean intercepted = false;
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            // The sender never receives their own whisper, even when disguised as the target.
            if (onlinePlayer.getUniqueId().equals(sender.getUniqueId())) continue;

            Optional<DisguiseSession> sessionOpt = disguiseManager.getSession(onlinePlayer.getUniqueId());
            if (sessionOpt.isPresent()) {
                DisguiseSession session = sessionOpt.get();
                // Only ACTIVE sessions receive the whisper; sessions in any other state are
                // ignored.
                if (session.getState() == DisguiseState.ACTIVE) {
                    if (session.getDisguisedName().equalsIgnoreCase(targetName)) {
                        // If a real undisguised target is online, the command still runs, and
                        // disguised players only get a copy.
                        if (!targetIsRealAndOnline) {
                            // No real player to deliver to, so the original command is cancelled
                            event.setCancelled(true);
                            intercepted = true;
                        }

                        // Send custom secret whisper to this player
                        onlinePlayer.sendMessage(ChatColor.GRAY + "[" + sender.getName() + " -> " + session.getDisguisedName() + "] " + whisperMessage);
                        onlinePlayer.playSound(onlinePlayer.getLocation(), Sound.ENTITY_CHICKEN_EGG, 0.6f, 1.2f);
                    }
                }
            }
        }

        // Only when the command was cancelled; otherwise the original command still runs.
        if (intercepted) {
            // Let the sender know their secret message was routed correctly!
            sender.sendMessage(ChatColor.GRAY + "[" + sender.getName() + " -> " + targetName + "] " + whisperMessage);
        }
    }
}
