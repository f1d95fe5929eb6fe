/*
 * Lets a player give one of the identities in their own vault to another online player, optionally
 * marked as infected. The command parses the target, identity name and infect flag, then resolves
 * the online target. It finds the identity by case-insensitive name in the sender's vault and
 * checks the infect permission before handing everything to the identity sharing manager. Tab
 * completion follows the same argument order: other online players, the sender's identity names,
 * then the infect flag.
 */
package com.pelravo.identitymimic.commands.player;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.commands.SubCommand;
import com.pelravo.identitymimic.identity.Identity;
import com.pelravo.identitymimic.util.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ShareCommand implements SubCommand {
    
    private final IdentityMimic plugin;
    
    public ShareCommand(IdentityMimic plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public String getDescription() {
        return "Share an identity with another player";
    }
    
    @Override
    public String getUsage() {
        return "/identity share <player> <identity-name> [infect]";
    }
    
    @Override
    public String getPermission() {
        return "identitymimic.share";
    }
    
    @Override
    public boolean execute(Player player, String[] args) {
        // The target and identity name are both required; the infect flag is optional.
        if (args.length < 2) {
            player.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() + "&cUsage: " + getUsage()));
            return true;
        }
        
        String targetName = args[0];
        String identityName = args[1];
        // The flag may come before or after the name: share Bob infect Steve and share Bob Steve
        // infect both share Steve as infected, while share Bob infect with no third argument looks
        // for an identity literally named infect.
        boolean infected = false;
        
        // Check for infect flag
        if (identityName.equalsIgnoreCase("infect") && args.length >= 3) {
            identityName = args[2];
            infected = true;
        } else if (args.length >= 3 && args[2].equalsIgnoreCase("infect")) {
            infected = true;
        }
        
        // Find target player
        Player target = Bukkit.getPlayer(targetName);
        // Bukkit.getPlayer can match a partial online name, unlike the exact lookup used by the
        // debug command.
        if (target == null) {
            player.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() + "&c" + targetName + " is not online!"));
            return true;
        }
        
        // Get sender's vault
        UUID playerUUID = player.getUniqueId();
        var vault = plugin.getVaultManager().getVault(playerUUID);
        // Without a loaded vault there is nothing to search, so the command stops here.
        if (vault == null) {
            player.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() + "&cYour vault is not loaded!"));
            return true;
        }
        
        // Find identity by name
        Identity identity = null;
        // Names are compared ignoring case and the loop stops at the first match, so that identity
        // is the one shared.
        for (Identity id : vault.getIdentities()) {
            if (id.getOriginalPlayerName().equalsIgnoreCase(identityName)) {
                identity = id;
                break;
            }
        }
        
        // Ownership is checked before the infect permission, so a missing identity is reported
        // even to senders who lack that permission.
        if (identity == null) {
            player.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() + "&cYou don't own an identity named '&f" + identityName + "&c'!"));
            return true;
        }
        
        // Check infect permission if needed
        if (infected && !player.hasPermission("identitymimic.share.infect")) {
            player.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() + "&cYou don't have permission to infect identities!"));
            return true;
        }
        
        // Delegate to sharing manager
        plugin.getCoreManager().getIdentitySharingManager().shareIdentity(player, target, identity, infected);
        
        return true;
    }
    
    @Override
    public List<String> tabComplete(Player player, String[] args) {
        // A fresh mutable list is returned, empty when no branch applies.
        List<String> completions = new ArrayList<>();
        
        if (args.length == 1) {
            // Complete player names
            String partial = args[0].toLowerCase();
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Online names are matched case-insensitively by prefix, and the sender's own name
                // is left out.
                if (p.getName().toLowerCase().startsWith(partial) && !p.equals(player)) {
                    completions.add(p.getName());
                }
            }
        } else if (args.length == 2) {
            // Complete identity names from sender's vault
            String partial = args[1].toLowerCase();
            var vault = plugin.getVaultManager().getVault(player.getUniqueId());
            // With no loaded vault, the second argument gets no suggestions rather than an error.
            if (vault != null) {
                for (Identity identity : vault.getIdentities()) {
                    if (identity.getOriginalPlayerName().toLowerCase().startsWith(partial)) {
                        completions.add(identity.getOriginalPlayerName());
                    }
                }
            }
        } else if (args.length == 3 && player.hasPermission("identitymimic.share.infect")) {
            // Suggest infect flag
            completions.add("infect");
        }
        
        // The infect flag is offered at the third argument only to holders of the infect
        // permission, whatever has been typed so far.
        return completions;
    }
}
