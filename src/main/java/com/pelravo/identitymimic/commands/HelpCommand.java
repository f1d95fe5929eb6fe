package com.pelravo.identitymimic.commands;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

/**
 * Sub-command: /identity help, also what a bare /identity runs. It lists the sub-commands the
 * player has permission for, each with its usage and description.
 */
public class HelpCommand implements SubCommand {

    /**
     * Listing order. Aliases (rc, disguise, stop, undisguise) are left out, so each command shows
     * once.
     */
    private static final List<String> NAMES = List.of(
            "vault", "stats", "equip", "discard", "info", "reemerge", "realchat",
            "give", "reset", "energy", "debug", "reload", "event", "help");

    private final IdentityMimic plugin;

    public HelpCommand(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean execute(Player player, String[] args) {
        // The command manager is looked up at run time: it builds this command in its own
        // constructor, before CoreManager has kept it.
        CommandManager commandManager = plugin.getCoreManager().getCommandManager();
        if (commandManager == null) {
            TextUtils.sendWarningMessage(player, "&cCommands are not ready yet!");
            return true;
        }

        player.sendMessage(TextUtils.color("&d&l✦ IdentityMimic &7— Commands"));
        for (String name : NAMES) {
            SubCommand command = commandManager.getCommand(name);
            if (command == null || !player.hasPermission(command.getPermission())) continue;
            player.sendMessage(TextUtils.color("&b" + command.getUsage() + " &8- &7" + command.getDescription()));
        }
        return true;
    }

    @Override
    public List<String> tabComplete(Player player, String[] args) {
        return new ArrayList<>();
    }

    @Override
    public String getPermission() {
        return "identitymimic.use";
    }

    @Override
    public String getDescription() {
        return "List the commands you can use";
    }

    @Override
    public String getUsage() {
        return "/identity help";
    }
}
