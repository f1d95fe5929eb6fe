package com.pelravo.identitymimic.commands.player;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.commands.SubCommand;
import com.pelravo.identitymimic.disguise.DisguiseManager;
import com.pelravo.identitymimic.identity.Identity;
import com.pelravo.identitymimic.util.TextUtils;
import com.pelravo.identitymimic.vault.IdentityVault;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.entity.Player;

/**
 * Sub-command: /identity equip (alias disguise). It finds the named identity in the caller's
 * vault and starts disguising as it, as the vault's confirmation button does.
 */
public class EquipCommand implements SubCommand {

    private final IdentityMimic plugin;

    public EquipCommand(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean execute(Player player, String[] args) {
        if (args.length == 0) {
            TextUtils.sendWarningMessage(player, "&cUsage: " + getUsage());
            return true;
        }

        DisguiseManager dm = plugin.getCoreManager().getDisguiseManager();
        if (dm == null) {
            TextUtils.sendWarningMessage(player, "&cThe disguise system is not available!");
            return true;
        }

        // Matched by original name, ignoring case; the earliest stored match wins.
        IdentityVault vault = plugin.getVaultManager().getVault(player.getUniqueId());
        Optional<Identity> identity = vault.getIdentityByName(args[0]);
        if (identity.isEmpty()) {
            TextUtils.sendWarningMessage(player, "&cYou don't own an identity named '&f" + args[0] + "&c'!");
            return true;
        }

        // startDisguise sends its own refusal messages (combat, cooldown, stability, ...) and
        // starts the channelling on success.
        dm.startDisguise(player, identity.get());
        return true;
    }

    @Override
    public List<String> tabComplete(Player player, String[] args) {
        return completeVaultNames(plugin, player, args);
    }

    /**
     * The first argument completed from the original names in the player's vault; also used by
     * discard and info.
     */
    static List<String> completeVaultNames(IdentityMimic plugin, Player player, String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            for (Identity identity : plugin.getVaultManager().getVault(player.getUniqueId()).getIdentities()) {
                if (identity.getOriginalPlayerName().toLowerCase().startsWith(partial)) {
                    completions.add(identity.getOriginalPlayerName());
                }
            }
        }
        return completions;
    }

    @Override
    public String getPermission() {
        return "identitymimic.use";
    }

    @Override
    public String getDescription() {
        return "Disguise as an identity from your vault";
    }

    @Override
    public String getUsage() {
        return "/identity equip <identity-name>";
    }
}
