/*
 * Prints the caller's progression to chat: level, XP toward the next level, energy, vault slot use
 * and, when the vault holds anything, one line per stored identity. The data record comes from the
 * player-data manager and the vault from the vault manager, both looked up for the calling player.
 * The framing header and footer are read from the main config, with built-in defaults.
 */
package com.pelravo.identitymimic.commands.player;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.commands.SubCommand;
import com.pelravo.identitymimic.core.PlayerData;
import com.pelravo.identitymimic.util.TextUtils;
import com.pelravo.identitymimic.vault.IdentityVault;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class StatsCommand implements SubCommand {

    private final IdentityMimic plugin;

    public StatsCommand(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean execute(Player player, String[] args) {
        PlayerData data = plugin.getCoreManager().getPlayerDataManager().getPlayerData(player);
        IdentityVault vault = plugin.getVaultManager().getVault(player.getUniqueId());

        // Config values under messages.progression.header and messages.progression.footer replace
        // these framing lines; the long literal defaults are used only when a key is absent.
        String header = plugin.getConfigManager().getMainConfig().getString("messages.progression.header", "&d\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        String footer = plugin.getConfigManager().getMainConfig().getString("messages.progression.footer", "&d\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");

        player.sendMessage(TextUtils.color(header));
        player.sendMessage(TextUtils.color("&b✦ Level: &f" + data.getLevel()));
        player.sendMessage(TextUtils.color("&b✦ XP: &f" + data.getCurrentXP() + "/" + data.getXPToNextLevel()));
        // Both energy values are cast to int, which drops the fraction, so an energy of 47.9 out
        // of 100.0 shows as 47/100.
        player.sendMessage(TextUtils.color("&b✦ Energy: &f" + (int) data.getEnergy() + "/" + (int) data.getMaxEnergy()));
        player.sendMessage(TextUtils.color("&b✦ Vault Slots: &f" + vault.getUsedSlots() + "/" + vault.getMaxSlots()));

        // The per-identity listing is skipped entirely when no slot is used, leaving only the
        // summary lines between header and footer.
        if (vault.getUsedSlots() > 0) {
            player.sendMessage(TextUtils.color("&b✦ Identities Stashed:"));
            vault.getIdentities().forEach(id -> {
                // Stability is printed as a percentage truncated toward zero: 0.756 times 100.0 is
                // about 75.6, which the int cast turns into 75%.
                player.sendMessage(TextUtils.color("  &8- &f" + id.getOriginalPlayerName() + " &7(Tier: &e" + id.getTier().name() + "&7, Stability: &a" + (int)(id.getStability() * 100.0) + "%&7)"));
            });
        }

        player.sendMessage(TextUtils.color(footer));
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
        return "View your progression stats";
    }

    @Override
    public String getUsage() {
        return "/identity stats";
    }
}
