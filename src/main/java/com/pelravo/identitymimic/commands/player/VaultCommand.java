/*
 * Handles /identity vault. It looks up the player's vault by UUID, sends a configurable opening
 * message and then opens a new VaultGUI built for that player and vault.
 */
package com.pelravo.identitymimic.commands.player;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.commands.SubCommand;
import com.pelravo.identitymimic.util.TextUtils;
import com.pelravo.identitymimic.vault.IdentityVault;
import com.pelravo.identitymimic.vault.gui.VaultGUI;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class VaultCommand implements SubCommand {

    private final IdentityMimic plugin;

    public VaultCommand(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean execute(Player player, String[] args) {
        IdentityVault vault = plugin.getVaultManager().getVault(player.getUniqueId());
        // The text comes from messages.commands.vault.opened in the main config, falling back to
        // the literal shown; it is sent before the GUI opens.
        String message = plugin.getConfigManager().getMainConfig().getString("messages.commands.vault.opened", "&d✦ &bOpening your vault...");
        player.sendMessage(TextUtils.color(message));
        // A fresh VaultGUI is built on every call and no reference to it is kept by this command.
        new VaultGUI(plugin, player, vault).open();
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
        return "Open your identity vault";
    }

    @Override
    public String getUsage() {
        return "/identity vault";
    }
}
