/*
 * Clears an online player's identity data. Any active disguise is broken with the reason
 * ADMIN_FORCE_REVEAL, then the player's vault is reset through the vault manager. Both the issuer
 * and the target are sent a message. Player and console entry points share run, which needs only a
 * CommandSender to send feedback to. Offline targets are refused, and tab completion suggests
 * online names that match the typed prefix.
 */
package com.pelravo.identitymimic.commands.admin;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.commands.ConsoleAwareCommand;
import com.pelravo.identitymimic.commands.SubCommand;
import com.pelravo.identitymimic.disguise.BreakReason;
import com.pelravo.identitymimic.disguise.DisguiseManager;
import com.pelravo.identitymimic.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Admin command to reset a player's data
 */
public class ResetCommand implements SubCommand, ConsoleAwareCommand {

    private final IdentityMimic plugin;

    public ResetCommand(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean execute(Player player, String[] args) {
        return run(player, args);
    }

    @Override
    public boolean executeAsConsole(CommandSender sender, String[] args) {
        return run(sender, args);
    }

    private boolean run(CommandSender feedback, String[] args) {
        // Extra arguments after the player name are ignored; only args[0] is read.
        if (args.length == 0) {
            feedback.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() +
                    "&cUsage: /identity reset <player>"));
            return true;
        }

        String targetName = args[0];
        Player target = Bukkit.getPlayerExact(targetName);

        // Only online players can be reset, because the disguise and vault calls use the UUID of
        // the online Player object.
        if (target == null) {
            feedback.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() +
                    "&cPlayer '" + targetName + "' is not online!"));
            return true;
        }

        // 1. Force break active disguise
        DisguiseManager disguiseManager = plugin.getDisguiseManager();
        // The break message is only sent when a disguise was active; a player with no disguise
        // goes straight to the vault reset.
        if (disguiseManager.isDisguised(target.getUniqueId())) {
            disguiseManager.breakDisguise(target.getUniqueId(), BreakReason.ADMIN_FORCE_REVEAL);
            feedback.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() +
                    "&eActive disguise broken for &f" + target.getName()));
        }

        // 2. Reset vault
        plugin.getVaultManager().resetVault(target.getUniqueId());

        // 3. Notify
        feedback.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() +
                "&aReset identity data for &f" + target.getName()));

        // The target is told even when the issuer reset themselves.
        target.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() +
                "&cYour IdentityMimic data has been reset by an admin!"));

        return true;
    }

    @Override
    public List<String> tabComplete(Player player, String[] args) {
        if (args.length == 1) {
            // Suggests online names that start with the typed text, ignoring case; later argument
            // positions get an empty list.
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(args[0].toLowerCase()))
                    .toList();
        }
        return new ArrayList<>();
    }

    @Override
    public String getPermission() {
        return "identitymimic.admin.reset";
    }

    @Override
    public String getDescription() {
        return "Reset a player's identity data";
    }

    @Override
    public String getUsage() {
        return "/identity reset <player>";
    }
}
