/*
 * Logs, as warnings, each player or console command whose lowercased text starts with one of the
 * plugin's prefixes, together with who sent it and whether it ended up cancelled. Both handlers
 * run at MONITOR priority with ignoreCancelled false, so they also see commands that another
 * listener already cancelled, and they only read the event.
 */
package com.pelravo.identitymimic.listeners;

import com.pelravo.identitymimic.IdentityMimic;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * Debug listener that logs plugin-related commands (not a permission bypass).
 */
public class CommandLogListener implements Listener {

    private final IdentityMimic plugin;

    public CommandLogListener(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        // Lowercasing makes the prefix check case-insensitive, while the log line prints the
        // command as typed; for example "/MIMIC reload" matches "/mimic" and is logged with its
        // capitals intact.
        String msg = event.getMessage().toLowerCase();
        if (msg.startsWith("/mimictest") || msg.startsWith("/identity") || msg.startsWith("/mimic") || msg.startsWith("/id")) {
            plugin.getLogger().warning("[DEBUG-RAW] Player Command: " + event.getMessage() + " from " + event.getPlayer().getName() + " (Cancelled: " + event.isCancelled() + ")");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onServerCommand(org.bukkit.event.server.ServerCommandEvent event) {
        // Console commands arrive without a leading slash, so the same prefixes are checked here
        // without one.
        String cmd = event.getCommand().toLowerCase();
        if (cmd.startsWith("mimictest") || cmd.startsWith("identity") || cmd.startsWith("mimic") || cmd.startsWith("id")) {
            plugin.getLogger().warning("[DEBUG-RAW] Server Command: " + event.getCommand() + " from " + event.getSender().getName() + " (Cancelled: " + event.isCancelled() + ")");
        }
    }
}
