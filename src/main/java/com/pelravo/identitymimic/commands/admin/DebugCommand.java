/*
 * Handles the admin debug subcommand for players and the console: both entry points pass the
 * sender and arguments to one shared handler. The handler reads the action from the first argument
 * and an online target from the second. It then lists the target's identities from the vault
 * manager, or reads or overwrites disguise heat through the disguise manager's session. Results go
 * out as bare text, while usage errors use the colored config prefix. Tab completion offers the
 * four actions, then online names.
 */
package com.pelravo.identitymimic.commands.admin;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.commands.ConsoleAwareCommand;
import com.pelravo.identitymimic.commands.SubCommand;
import com.pelravo.identitymimic.identity.Identity;
import com.pelravo.identitymimic.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Admin debug command.
 * Prints plain-text information about a player's identities, disguise and heat.
 */
public class DebugCommand implements SubCommand, ConsoleAwareCommand {
    
    /**
     * Source of the message prefix and of the vault and disguise managers that the actions query.
     */
    private final IdentityMimic plugin;
    
    public DebugCommand(IdentityMimic plugin) {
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

    /**
     * Replies go to whichever sender issued the command, and the method returns true on every
     * path, errors included.
     */
    private boolean run(CommandSender feedback, String[] args) {
        // An action and a player are both required here, even though setheat then needs a third
        // argument.
        if (args.length < 2) {
            feedback.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() + "&cUsage: /identity debug <list|getdisguise|getheat|setheat> <player> [args...]"));
            return true;
        }
        
        // Only the action is lowercased, so LIST and list match the same case, while the player
        // name is passed on as typed.
        String action = args[0].toLowerCase();
        String targetName = args[1];
        
        // Find target player
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null) {
            feedback.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() + "&cPlayer '" + targetName + "' is not online!"));
            return true;
        }

        switch (action) {
            case "list" -> {
                var vault = plugin.getVaultManager().getVault(target.getUniqueId());
                // A missing vault and an empty one are treated alike and answered with a single
                // empty line.
                if (vault == null || vault.getIdentities().isEmpty()) {
                    feedback.sendMessage("");
                    return true;
                }
                
                for (Identity identity : vault.getIdentities()) {
                    feedback.sendMessage("[IDENTITY] " + identity.getOriginalPlayerName());
                }
            }
            case "getdisguise" -> {
                var sessionOpt = plugin.getDisguiseManager().getSession(target.getUniqueId());
                // A stored session is not enough on its own; the manager must also report the
                // player as disguised, otherwise Not disguised is printed.
                if (sessionOpt.isPresent() && plugin.getDisguiseManager().isDisguised(target.getUniqueId())) {
                    feedback.sendMessage("[DISGUISED_AS] " + sessionOpt.get().getDisguisedName());
                } else {
                    feedback.sendMessage("Not disguised");
                }
            }
            case "getheat" -> {
                var sessionOpt = plugin.getDisguiseManager().getSession(target.getUniqueId());
                if (sessionOpt.isPresent()) {
                    feedback.sendMessage(String.valueOf(sessionOpt.get().getHeat()));
                } else {
                    // Players without a session report 0.0, the same text String.valueOf gives for
                    // a zero double.
                    feedback.sendMessage("0.0");
                }
            }
            case "setheat" -> {
                if (args.length < 3) {
                    feedback.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() + "&cUsage: /identity debug setheat <player> <amount>"));
                    return true;
                }
                
                try {
                    // The amount is parsed before the session lookup, so a malformed amount such
                    // as abc is reported even for an undisguised player; Double.parseDouble also
                    // accepts forms like 1e2 or -3.
                    double amount = Double.parseDouble(args[2]);
                    var sessionOpt = plugin.getDisguiseManager().getSession(target.getUniqueId());
                    if (sessionOpt.isPresent()) {
                        var session = sessionOpt.get();
                        // Heat is set by clearing it and then adding the amount, and the printed
                        // value is what the session reports afterwards, not the raw input.
                        session.resetHeat();
                        session.addHeat(amount);
                        feedback.sendMessage(String.valueOf(session.getHeat()));
                    } else {
                        feedback.sendMessage(TextUtils.color("&cPlayer is not disguised!"));
                    }
                } catch (NumberFormatException e) {
                    feedback.sendMessage(TextUtils.color("&cInvalid heat amount!"));
                }
            }
            // Unknown actions are rejected only after the target lookup succeeds, so an offline
            // name is reported first.
            default -> feedback.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() + "&cUnknown admin action: " + action));
        }
        
        return true;
    }
    
    @Override
    public List<String> tabComplete(Player player, String[] args) {
        // The first argument is offered all four actions without filtering by what was typed; the
        // second lists online names whose lowercase form starts with the lowercased prefix.
        if (args.length == 1) {
            return List.of("list", "getdisguise", "getheat", "setheat");
        } else if (args.length == 2) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                    .toList();
        }
        // Nothing is suggested from the third argument on, including setheat's amount.
        return new ArrayList<>();
    }
    
    @Override
    public String getPermission() {
        return "identitymimic.admin";
    }
    
    @Override
    public String getDescription() {
        return "Admin debug and verification command";
    }
    
    @Override
    public String getUsage() {
        return "/identity debug <list|getdisguise|getheat|setheat> <player> [args...]";
    }
}
