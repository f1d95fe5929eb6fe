/*
 * Handles /identity reemerge by passing the calling player to the disguise manager's
 * forceReemerge. It ignores any arguments, reports the command as handled and offers no tab
 * completions.
 */
package com.pelravo.identitymimic.commands.player;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.commands.SubCommand;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class ReemergeCommand implements SubCommand {

    private final IdentityMimic plugin;

    public ReemergeCommand(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean execute(Player player, String[] args) {
        // The return value is true whatever forceReemerge does, so this command never signals a
        // failure to its caller.
        plugin.getCoreManager().getDisguiseManager().forceReemerge(player);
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
        return "Ends an identity overlap transition immediately.";
    }

    @Override
    public String getUsage() {
        return "/identity reemerge";
    }
}
