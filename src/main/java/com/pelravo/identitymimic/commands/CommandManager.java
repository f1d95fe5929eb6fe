/*
 * Routes each /identity call to a sub-command handler held in a map keyed by name, and serves tab
 * completion from the same map. Names are lower-cased before lookup, several aliases point at one
 * shared handler instance, and the sub-command's own name is removed from the arguments passed on.
 * Console senders are limited to a fixed set of names and to handlers that also implement
 * ConsoleAwareCommand. Players must pass a permission check taken from the handler before execute
 * is called, except that a bare /identity shows help directly.
 */
package com.pelravo.identitymimic.commands;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.commands.admin.DebugCommand;
import com.pelravo.identitymimic.commands.admin.EnergyCommand;
import com.pelravo.identitymimic.commands.admin.EventCommand;
import com.pelravo.identitymimic.commands.admin.GiveCommand;
import com.pelravo.identitymimic.commands.admin.ReloadCommand;
import com.pelravo.identitymimic.commands.admin.ResetCommand;
import com.pelravo.identitymimic.commands.player.DiscardCommand;
import com.pelravo.identitymimic.commands.player.EquipCommand;
import com.pelravo.identitymimic.commands.player.InfoCommand;
import com.pelravo.identitymimic.commands.player.RealChatSubCommand;
import com.pelravo.identitymimic.commands.player.ReemergeCommand;
import com.pelravo.identitymimic.commands.player.StatsCommand;
import com.pelravo.identitymimic.commands.player.VaultCommand;
import com.pelravo.identitymimic.util.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Main command handler for all /identity commands
 */
public class CommandManager implements CommandExecutor, TabCompleter {

    private final IdentityMimic plugin;
    private final Map<String, SubCommand> commands;
    /**
     * A console name must be in this set and its handler must also implement ConsoleAwareCommand;
     * registered names outside the set, such as energy, are refused to the console.
     */
    private static final Set<String> CONSOLE_ALLOWED = Set.of("give", "reset", "debug", "reload", "event");

    public CommandManager(IdentityMimic plugin) {
        this.plugin = plugin;
        this.commands = new HashMap<>();
        // Fills the map during construction, so handlers exist before the first command or
        // completion request.
        registerCommands();
        plugin.getLogger()
                .warning("[IdentityMimic] CommandManager INSTANTIATED");
    }

    private void registerCommands() {
        // Player commands
        commands.put("vault", new VaultCommand(plugin));
        commands.put("stats", new StatsCommand(plugin));
        commands.put("equip", new EquipCommand(plugin));
        commands.put("discard", new DiscardCommand(plugin));
        commands.put("info", new InfoCommand(plugin));
        commands.put("reemerge", new ReemergeCommand(plugin));
        commands.put("realchat", new RealChatSubCommand(plugin));
        // rc gets its own RealChatSubCommand instance, unlike the aliases below, which reuse an
        // existing one.
        commands.put("rc", new RealChatSubCommand(plugin)); // Alias

        // Admin commands
        commands.put("give", new GiveCommand(plugin));
        commands.put("reset", new ResetCommand(plugin));
        commands.put("energy", new EnergyCommand(plugin));
        commands.put("debug", new DebugCommand(plugin));
        commands.put("reload", new ReloadCommand(plugin));
        commands.put("event", new EventCommand(plugin));
        commands.put("help", new HelpCommand(plugin));

        // Aliases
        commands.put("disguise", commands.get("equip"));
        commands.put("stop", commands.get("reemerge"));
        commands.put("undisguise", commands.get("reemerge"));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // With no arguments the name defaults to help, so a console sender with no arguments gets
        // the players-only message, since help is not in CONSOLE_ALLOWED.
        String subcommand = args.length == 0 ? "help" : args[0].toLowerCase();

        plugin.getLogger().warning(String.format(
                "[DEBUG-CM] Command received: /%s %s | From: %s | IsPlayer: %s | IsOP: %s",
                label, String.join(" ", args), sender.getName(), sender instanceof Player, sender.isOp()));

        // Handle console senders
        if (!(sender instanceof Player player)) {
            if (!CONSOLE_ALLOWED.contains(subcommand)) {
                sender.sendMessage(TextUtils.color("&c&l⚠ &eThis command can only be used by players!"));
                return true;
            }

            SubCommand handler = commands.get(subcommand);
            if (handler == null) {
                sender.sendMessage(TextUtils.color("&c&l⚠ &eUnknown admin command!"));
                return true;
            }

            if (handler instanceof ConsoleAwareCommand consoleCmd) {
                // Drops the sub-command name; e.g. [reset, name] becomes [name].
                String[] subargs = Arrays.copyOfRange(args, 1, args.length);
                return consoleCmd.executeAsConsole(sender, subargs);
            } else {
                sender.sendMessage(TextUtils.color("&c&l⚠ &eThis sub-command cannot be used from console."));
                return true;
            }
        }

        // No args = show help
        if (args.length == 0) {
            // This path runs help without the permission check applied below.
            return commands.get("help").execute(player, new String[0]);
        }

        SubCommand handler = commands.get(subcommand);
        if (handler == null) {
            TextUtils.sendWarningMessage(player,
                    "&cUnknown command! Use &f/identity help");
            return true;
        }

        // Permission check
        if (!player.hasPermission(handler.getPermission())) {
            plugin.getLogger().warning(
                    "[IdentityMimic] DEBUG: Permission denied for " + player.getName() + " to use /identity "
                            + subcommand + " (Requires: " + handler.getPermission() + ")");
            TextUtils.sendWarningMessage(player,
                    "&cYou don't have permission to use this command!");
            return true;
        }

        // Execute subcommand
        String[] subargs = Arrays.copyOfRange(args, 1, args.length);
        return handler.execute(player, subargs);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player)) {
            return new ArrayList<>();
        }

        // First argument: subcommand name
        if (args.length == 1) {
            // Offers every registered key, aliases included, that starts with the typed prefix;
            // toList returns an unmodifiable list.
            return commands.keySet().stream()
                    .filter(c -> c.startsWith(args[0].toLowerCase()))
                    .toList();
        }

        // Subsequent arguments: delegate to subcommand
        String subcommand = args[0].toLowerCase();
        SubCommand handler = commands.get(subcommand);

        if (handler != null) {
            // Passes only the arguments after the name, so the last element is still the one being
            // completed.
            String[] subargs = Arrays.copyOfRange(args, 1, args.length);
            return handler.tabComplete((Player) sender, subargs);
        }

        return new ArrayList<>();
    }

    public SubCommand getCommand(String name) {
        // Lower-cases like onCommand, so getCommand("Equip") and getCommand("disguise") both
        // return the equip handler.
        return commands.get(name.toLowerCase());
    }
}
