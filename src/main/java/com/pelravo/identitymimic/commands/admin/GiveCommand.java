/*
 * Gives a receiver a new identity built from a source player's name and skin, and can be run by a
 * player or by the console. Both entry points lead to the three-argument execute, with issuer left
 * null for the console. After the tier, an online receiver and a free vault slot are checked, it
 * takes one of two paths. An online source has its skin read at once and the identity stored right
 * away. An offline source goes to the identity manager's async resolver, whose callback stores the
 * identity and sends the messages later.
 */
package com.pelravo.identitymimic.commands.admin;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.commands.ConsoleAwareCommand;
import com.pelravo.identitymimic.commands.SubCommand;
import com.pelravo.identitymimic.identity.Identity;
import com.pelravo.identitymimic.identity.IdentityManager;
import com.pelravo.identitymimic.identity.IdentitySkin;
import com.pelravo.identitymimic.identity.IdentityTier;
import com.pelravo.identitymimic.util.TextUtils;
import com.pelravo.identitymimic.vault.IdentityVault;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Admin command to give identity to a receiver from any source (even offline)
 */
public class GiveCommand implements SubCommand, ConsoleAwareCommand {

    private final IdentityMimic plugin;

    public GiveCommand(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean execute(Player player, String[] args) {
        // The player is both where feedback is sent and the issuer whose UUID is recorded as the
        // giver.
        return execute(player, player, args);
    }

    @Override
    public boolean executeAsConsole(CommandSender sender, String[] args) {
        // The console has no player, so issuer is null and a random giver UUID is used further
        // down.
        return execute(sender, null, args);
    }

    private boolean execute(CommandSender feedback, Player issuer, String[] args) {
        if (args.length < 2) {
            feedback.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() +
                    "&cUsage: /identity give <receiver> <source> [tier]"));
            return true;
        }

        String receiverName = args[0];
        String sourceName = args[1];
        // Used when no third argument is given.
        IdentityTier tier = IdentityTier.COMMON;

        if (args.length >= 3) {
            try {
                // Uppercased to match the enum constant names, so a tier typed in lowercase still
                // resolves; an unknown name throws and lists the valid names.
                tier = IdentityTier.valueOf(args[2].toUpperCase());
            } catch (IllegalArgumentException e) {
                StringBuilder valid = new StringBuilder();
                for (IdentityTier t : IdentityTier.values()) {
                    if (valid.length() > 0) valid.append(", ");
                    valid.append(t.name());
                }
                feedback.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() +
                        "&cInvalid tier! Valid tiers: " + valid.toString()));
                return true;
            }
        }

        // The receiver must be online; the source may be offline and is resolved separately.
        Player receiver = Bukkit.getPlayerExact(receiverName);
        if (receiver == null) {
            feedback.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() +
                    "&cReceiver '" + receiverName + "' is not online!"));
            return true;
        }

        // Resolve source
        Player sourcePlayer = Bukkit.getPlayerExact(sourceName);

        IdentityVault vault = plugin.getVaultManager().getVault(receiver.getUniqueId());
        // An early check made before any skin lookup. addIdentity below can still refuse the
        // identity.
        if (vault.getAvailableSlots() <= 0) {
            feedback.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() +
                    "&c" + receiverName + "'s vault is full!"));
            return true;
        }

        // Offline sources get the offline-mode UUID derived from their name
        UUID sourceUUID = (sourcePlayer != null) ? sourcePlayer.getUniqueId() : UUID.nameUUIDFromBytes(("OfflinePlayer:" + sourceName).getBytes(StandardCharsets.UTF_8));
        // Each console give gets a fresh random UUID, so no stable giver is recorded for console
        // gives.
        UUID giverUUID = (issuer != null) ? issuer.getUniqueId() : UUID.randomUUID();

        IdentityManager identityManager = plugin.getIdentityManager();
        // A final copy so the async callback lambda can capture the tier.
        final IdentityTier finalTier = tier;

        feedback.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() + "&eResolving skin for &f" + sourceName + "&e..."));

        if (sourcePlayer != null) {
            IdentitySkin skin = identityManager.getSkin(sourcePlayer);
            Identity identity = identityManager.createIdentity(sourceUUID, sourceName, skin, finalTier, giverUUID);

            // Returns false when the vault is full or a tier restriction applies; nothing is
            // stored and no sounds are played then.
            if (!vault.addIdentity(identity)) {
                feedback.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() + "&cVault full or tier restriction prevents storage!"));
                return true;
            }

            // Success sounds/feedback
            receiver.playSound(receiver.getLocation(), "identitymimic.ritual.heartbeat", 1.0f, 1.0f);
            receiver.playSound(receiver.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 0.5f);

            TextUtils.sendPremiumMessage(feedback, "&aGiven &f" + finalTier.name() + " &aidentity of &f" + sourceName + " &ato &f" + receiverName);
            TextUtils.sendPremiumMessage(receiver, "&aYou have received a new soul: &f" + sourceName + "&a!");
        } else {
            // Resolve via Mojang for offline players
            identityManager.resolveAndCreateIdentityAsync(sourceUUID, sourceName, finalTier, giverUUID, identity -> {
                // The slot check above ran before the async lookup, so this return value is the
                // guard that decides whether the identity is stored.
                if (!vault.addIdentity(identity)) {
                    feedback.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() + "&cVault full or tier restriction prevented storage."));
                    return;
                }

                feedback.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() + "&aGiven &f" + finalTier.name() + " &aidentity of &f" + sourceName + " &ato &f" + receiverName + " &7(skin resolved via Mojang)"));
                // The callback may run after the receiver has logged off; in that case only the
                // feedback sender is told.
                if (receiver.isOnline()) {
                    receiver.playSound(receiver.getLocation(), "identitymimic.ritual.heartbeat", 1.0f, 1.0f);
                    receiver.playSound(receiver.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 0.5f);
                    TextUtils.sendPremiumMessage(receiver, "&aYou have received a new soul: &f" + sourceName + "&a!");
                }
            });
        }

        return true;
    }

    @Override
    public List<String> tabComplete(Player player, String[] args) {
        // Both the receiver and the source slot suggest online names that start with the argument
        // being typed, ignoring case.
        if (args.length == 1 || args.length == 2) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(args[args.length - 1].toLowerCase()))
                    .toList();
        }
        // Tier names are offered unfiltered, in enum order.
        if (args.length == 3) {
            List<String> tiers = new ArrayList<>();
            for (IdentityTier t : IdentityTier.values()) tiers.add(t.name());
            return tiers;
        }
        return new ArrayList<>();
    }

    @Override
    public String getPermission() {
        return "identitymimic.admin.give";
    }

    @Override
    public String getDescription() {
        return "Give an identity to a player";
    }

    @Override
    public String getUsage() {
        return "/identity give <receiver> <source> [tier]";
    }
}
