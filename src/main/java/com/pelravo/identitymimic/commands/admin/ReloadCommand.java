/*
 * Reloads every plugin configuration and the identity definitions, then reports how many
 * identities are loaded. The player and console entry points both call execute(CommandSender).
 * That method sends styled messages and sounds to a player and plain prefixed text to the console.
 */
package com.pelravo.identitymimic.commands.admin;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.commands.ConsoleAwareCommand;
import com.pelravo.identitymimic.commands.SubCommand;
import com.pelravo.identitymimic.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /identity reload — reload configurations.
 */
public class ReloadCommand implements SubCommand, ConsoleAwareCommand {

    private final IdentityMimic plugin;

    public ReloadCommand(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean execute(Player player, String[] args) {
        return execute(player);
    }

    @Override
    public boolean executeAsConsole(CommandSender sender, String[] args) {
        return execute(sender);
    }

    private boolean execute(CommandSender sender) {
        // The pattern-matching instanceof picks player styling here and again after the reload, so
        // a player gets a start message and a finish message.
        if (sender instanceof Player player) {
            TextUtils.sendPremiumMessage(player, "&e&lRELOADING &fRecalibrating identity systems...");
            player.playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.5f);
        } else {
            sender.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() + "&eReloading configurations..."));
        }

        // Configs are reloaded before the identity definitions, and the count below is read only
        // after both calls return, so it reports the reloaded state.
        plugin.getConfigManager().reloadAllConfigs();
        plugin.getIdentityManager().loadDefinitions();

        int identities = plugin.getIdentityManager().getTotalIdentities();

        if (sender instanceof Player player) {
            TextUtils.sendPremiumMessage(player, "&a&lSYSTEM READY &fConfigurations synchronized successfully.");
            player.sendMessage(TextUtils.color("&8\u00bb &7Loaded: &f" + identities + " Identities"));
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 2.0f);
        } else {
            sender.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() + "&a\u2713 Reload complete!"));
            sender.sendMessage(TextUtils.color("&7Identities: " + identities));
        }

        return true;
    }

    @Override
    public List<String> tabComplete(Player player, String[] args) {
        // The command takes no arguments, so there is nothing to suggest.
        return new ArrayList<>();
    }

    @Override
    public String getPermission() {
        return "identitymimic.admin.reload";
    }

    @Override
    public String getDescription() {
        return "Reload plugin configuration";
    }

    @Override
    public String getUsage() {
        return "/identity reload";
    }
}
