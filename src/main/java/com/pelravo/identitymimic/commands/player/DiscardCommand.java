/*
 * Removes a named identity from the caller's vault. The name is resolved to an identity through
 * the vault. That identity's id is then passed to the vault manager, whose boolean result picks
 * the success or failure reply.
 */
package com.pelravo.identitymimic.commands.player;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.commands.SubCommand;
import com.pelravo.identitymimic.identity.Identity;
import com.pelravo.identitymimic.util.TextUtils;

import java.util.List;
import java.util.Optional;

import org.bukkit.entity.Player;

/**
 * Sub-command: /identity discard. It removes the named identity from the caller's vault, which
 * the vault manager then saves.
 */
public class DiscardCommand implements SubCommand {

    private final IdentityMimic plugin;

    public DiscardCommand(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean execute(Player player, String[] args) {
        // The name is required. Any arguments after it are ignored.
        if (args.length == 0) {
            TextUtils.sendWarningMessage(player, "&cUsage: " + getUsage());
            return true;
        }

        // The identity is looked up by name but removed by id below. If several identities share a
        // name, only the one this lookup returns is removed.
        Optional<Identity> identity = plugin.getVaultManager().getVault(player.getUniqueId())
                .getIdentityByName(args[0]);
        if (identity.isEmpty()) {
            TextUtils.sendWarningMessage(player, "&cYou don't own an identity named '&f" + args[0] + "&c'!");
            return true;
        }

        // A false return, even though the identity was just found, gets only a generic failure
        // reply.
        if (plugin.getVaultManager().removeFromVault(player.getUniqueId(), identity.get().getId())) {
            TextUtils.sendPremiumMessage(player, "&cIdentity shard for &f" + identity.get().getOriginalPlayerName()
                    + " &chas been discarded.");
        } else {
            TextUtils.sendWarningMessage(player, "&cCould not discard that identity!");
        }
        return true;
    }

    @Override
    public List<String> tabComplete(Player player, String[] args) {
        // Completion is shared with equip and info and offers original names from the caller's
        // vault.
        return EquipCommand.completeVaultNames(plugin, player, args);
    }

    @Override
    public String getPermission() {
        return "identitymimic.use";
    }

    @Override
    public String getDescription() {
        return "Discard an identity from your vault";
    }

    @Override
    public String getUsage() {
        return "/identity discard <identity-name>";
    }
}
