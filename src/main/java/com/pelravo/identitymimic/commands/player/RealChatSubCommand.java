package com.pelravo.identitymimic.commands.player;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.commands.SubCommand;
import com.pelravo.identitymimic.disguise.DisguiseManager;
import com.pelravo.identitymimic.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Sub-command: /identity realchat
 *
 * Allows the disguised player to speak using their real (underlying) name
 * regardless of the chat-spoof toggle. Also the executor of /realchat, which runs the same
 * execute for a player.
 */
public class RealChatSubCommand implements SubCommand, CommandExecutor {

    private final IdentityMimic plugin;

    public RealChatSubCommand(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean execute(Player player, String[] args) {
        DisguiseManager dm = plugin.getCoreManager().getDisguiseManager();
        // The disguise manager is null when the disguise system was never set up, so this one
        // check covers both that case and a player who is not disguised.
        if (dm == null || !dm.isDisguised(player.getUniqueId())) {
            TextUtils.sendWarningMessage(player, "&cYou are not currently disguised!");
            return true;
        }

        if (args.length == 0) {
            TextUtils.sendWarningMessage(player, "&cUsage: /identity realchat <message>");
            return true;
        }

        // Arguments are rejoined with single spaces into one chat line, so runs of spaces in the
        // typed text are not kept.
        String message = String.join(" ", args);

        // Temporarily flag the bypass before forcing the chat
        dm.addChatSpoofBypass(player.getUniqueId());
        // The bypass must be in place before this call so that chat handling triggered by it sees
        // the real name.
        player.chat(message);
        // Remove the bypass again one tick later
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> dm.removeChatSpoofBypass(player.getUniqueId()), 1L);
        return true;
    }

    /**
     * /realchat: a player's command runs execute; any other sender is refused.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(TextUtils.color("&c&l⚠ &eThis command can only be used by players!"));
            return true;
        }
        return execute(player, args);
    }

    @Override
    public List<String> tabComplete(Player player, String[] args) {
        return new ArrayList<>();
    }

    @Override
    public String getPermission()  { return "identitymimic.use"; }
    @Override
    public String getDescription() { return "Speak with your original/real identity name while disguised"; }
    @Override
    public String getUsage()       { return "/identity realchat <message>"; }
}
