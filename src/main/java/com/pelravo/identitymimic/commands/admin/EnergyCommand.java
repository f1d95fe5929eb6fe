/*
 * Lets an admin view or set a player's energy. The first argument picks an online target by exact
 * name, or the caller when it is absent. A second argument, if given, is parsed as a double and
 * stored through the target's PlayerData. Current and maximum energy are then echoed back.
 * Arguments after the second are ignored.
 */
package com.pelravo.identitymimic.commands.admin;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.commands.SubCommand;
import com.pelravo.identitymimic.core.PlayerData;
import com.pelravo.identitymimic.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Admin command /identity energy [player] [amount]: shows a player's energy and maximum (default:
 * the caller's own), and with an amount sets the energy. Players only.
 */
public class EnergyCommand implements SubCommand {

    private final IdentityMimic plugin;

    public EnergyCommand(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean execute(Player player, String[] args) {
        String prefix = plugin.getConfigManager().getPrefix();

        // With no arguments the caller is the target, so a bare /identity energy shows the
        // caller's own energy.
        Player target = player;
        if (args.length >= 1) {
            // getPlayerExact matches only a full online name (case aside). A partial or offline
            // name ends the command with a not-online reply before any data is read.
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                player.sendMessage(TextUtils.color(prefix + "&cPlayer '" + args[0] + "' is not online!"));
                return true;
            }
        }

        PlayerData data = plugin.getCoreManager().getPlayerDataManager().getPlayerData(target);

        // The command writes only when a second argument is given. With one argument it only
        // reports.
        if (args.length >= 2) {
            double amount;
            try {
                // Double.parseDouble also takes forms such as "1e2" or "-5". Only text that is not
                // a number at all gets the usage reply.
                amount = Double.parseDouble(args[1]);
            } catch (NumberFormatException e) {
                player.sendMessage(TextUtils.color(prefix + "&cInvalid energy amount! &7Usage: " + getUsage()));
                return true;
            }
            // setEnergy clamps to 0..max, so the reply reads the stored value back.
            data.setEnergy(amount);
            player.sendMessage(TextUtils.color(prefix + "&aSet energy of &f" + target.getName() + " &ato &f"
                    + (int) data.getEnergy() + "/" + (int) data.getMaxEnergy()));
            return true;
        }

        // Truncated to whole numbers for display, as in /identity stats.
        player.sendMessage(TextUtils.color(prefix + "&bEnergy of &f" + target.getName() + "&b: &f"
                + (int) data.getEnergy() + "/" + (int) data.getMaxEnergy()));
        return true;
    }

    @Override
    public List<String> tabComplete(Player player, String[] args) {
        // Only the player slot is completed, by a case-insensitive prefix match over online
        // players. The amount slot gets no suggestions.
        if (args.length == 1) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(args[0].toLowerCase()))
                    .toList();
        }
        return new ArrayList<>();
    }

    @Override
    public String getPermission() {
        return "identitymimic.admin.energy";
    }

    @Override
    public String getDescription() {
        return "Show or set a player's energy";
    }

    @Override
    public String getUsage() {
        return "/identity energy [player] [amount]";
    }
}
