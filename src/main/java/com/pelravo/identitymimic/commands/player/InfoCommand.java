/*
 * Shows the details of one identity. With a name, the identity is looked up in the caller's vault.
 * Without one, it is taken from the caller's active disguise session: the session's identity UUID
 * is resolved through the identity manager. Both paths end in the same block of chat lines, which
 * reads tier, stability, corruption, mastery, expiry, use count and abilities from the Identity.
 */
package com.pelravo.identitymimic.commands.player;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.commands.SubCommand;
import com.pelravo.identitymimic.disguise.DisguiseManager;
import com.pelravo.identitymimic.identity.Identity;
import com.pelravo.identitymimic.util.TextUtils;

import java.util.List;

import org.bukkit.entity.Player;

/**
 * Sub-command: /identity info [identity-name]. It prints tier, stability, corruption, mastery,
 * time left, times used and abilities of a vault identity, or with no name of the one being worn.
 */
public class InfoCommand implements SubCommand {

    private final IdentityMimic plugin;

    public InfoCommand(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean execute(Player player, String[] args) {
        Identity identity;
        if (args.length == 0) {
            // No name: the identity of the active disguise.
            DisguiseManager dm = plugin.getCoreManager().getDisguiseManager();
            // A missing disguise manager and an undisguised caller both get the usage line, which
            // also explains the no-name form.
            if (dm == null || !dm.isDisguised(player.getUniqueId())) {
                TextUtils.sendWarningMessage(player, "&cUsage: " + getUsage() + " &7(no name: the identity you wear)");
                return true;
            }
            // The session may be gone, or its UUID unknown to the identity manager. Either way the
            // Optional chain yields null, which gets its own reply below.
            identity = dm.getSession(player.getUniqueId())
                    .flatMap(session -> plugin.getIdentityManager().getIdentity(session.getActiveIdentityUUID()))
                    .orElse(null);
            if (identity == null) {
                TextUtils.sendWarningMessage(player, "&cThe identity you wear could not be found!");
                return true;
            }
        } else {
            // Only the first argument is used as the name. Extra arguments are ignored.
            identity = plugin.getVaultManager().getVault(player.getUniqueId()).getIdentityByName(args[0]).orElse(null);
            if (identity == null) {
                TextUtils.sendWarningMessage(player, "&cYou don't own an identity named '&f" + args[0] + "&c'!");
                return true;
            }
        }

        List<String> abilities = identity.getAbilities();
        // The tier colour is looked up from the tier's enum name.
        String tierColor = TextUtils.getTierColor(identity.getTier().name());

        player.sendMessage(TextUtils.color("&d&l✦ Identity: &f" + identity.getOriginalPlayerName()));
        player.sendMessage(TextUtils.color("&b✦ Tier: " + tierColor + "&l" + identity.getTier().name()));
        // Percentages are truncated, as in the vault and stats views.
        player.sendMessage(TextUtils.color("&b✦ Stability: &f" + (int) (identity.getStability() * 100) + "%"));
        player.sendMessage(TextUtils.color("&b✦ Corruption: &f" + (int) (identity.getCorruption() * 100) + "% &7("
                + identity.getCorruptionState().name() + ")"));
        player.sendMessage(TextUtils.color("&b✦ Mastery: &dLevel " + identity.getMasteryLevel()));
        // Time left is the expiry minus the current time, in milliseconds. Once the identity has
        // expired the difference is negative, and it is passed to formatDuration unchanged.
        player.sendMessage(TextUtils.color("&b✦ Time Left: &e"
                + TextUtils.formatDuration(identity.getExpiryTime() - System.currentTimeMillis())));
        player.sendMessage(TextUtils.color("&b✦ Times Used: &f" + identity.getTimesUsed()));
        // An empty ability list prints "none" instead of leaving the line blank.
        player.sendMessage(TextUtils.color("&b✦ Abilities: &f" + (abilities.isEmpty() ? "&7none" : String.join(", ", abilities))));
        return true;
    }

    @Override
    public List<String> tabComplete(Player player, String[] args) {
        return EquipCommand.completeVaultNames(plugin, player, args);
    }

    @Override
    public String getPermission() {
        return "identitymimic.use";
    }

    @Override
    public String getDescription() {
        return "Show details of an identity";
    }

    @Override
    public String getUsage() {
        return "/identity info [identity-name]";
    }
}
