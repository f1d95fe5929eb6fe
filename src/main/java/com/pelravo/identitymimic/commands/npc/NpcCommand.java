/*
 * Handles /npc as a Bukkit executor and tab completer. After a permission check and a check for at
 * least one argument, the lower-cased first argument picks an action. Each action passes the
 * remaining arguments to NpcManager and turns its result into a reply, where null or false become
 * an error message. Tab completion follows the same argument slots: action names, then existing
 * NPC ids, online player names as skin owners, and tier names. Every path of onCommand returns
 * true, so Bukkit never prints the command's registered usage text.
 */
package com.pelravo.identitymimic.commands.npc;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.identity.IdentityTier;
import com.pelravo.identitymimic.npc.NpcData;
import com.pelravo.identitymimic.npc.NpcManager;
import com.pelravo.identitymimic.util.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /npc: create, remove, list, re-skin and respawn the mimic NPCs of NpcManager. Creating needs a
 * player (the NPC stands at the sender's location); the rest also work from the console.
 */
public class NpcCommand implements CommandExecutor, TabCompleter {

    /**
     * Checked by both onCommand and onTabComplete, so senders without it get neither the actions
     * nor any suggestions.
     */
    private static final String PERMISSION = "identitymimic.npc";
    private static final String USAGE = "/npc <create|remove|list|skin|respawn>";

    private final IdentityMimic plugin;

    public NpcCommand(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        String prefix = plugin.getConfigManager().getPrefix();
        if (!sender.hasPermission(PERMISSION)) {
            sender.sendMessage(TextUtils.color(prefix + "&cYou don't have permission to use this command!"));
            return true;
        }
        // A bare /npc gets only the usage line. args[0] is read below only after this check.
        if (args.length == 0) {
            sender.sendMessage(TextUtils.color(prefix + "&cUsage: " + USAGE));
            return true;
        }

        NpcManager npcManager = plugin.getCoreManager().getNpcManager();
        // Lower-cased so actions match in any case. Ids and skin owners are passed on exactly as
        // typed.
        String action = args[0].toLowerCase();

        switch (action) {
            case "create" -> {
                // Create places the NPC at the sender's own location, so a console sender is
                // refused here before any argument is checked.
                if (!(sender instanceof Player player)) {
                    sender.sendMessage(TextUtils.color("&c&l⚠ &eThis command can only be used by players!"));
                    return true;
                }
                // Needs at least an id and a skin owner. A fourth argument is the tier, and
                // anything after it is ignored.
                if (args.length < 3) {
                    sender.sendMessage(TextUtils.color(prefix + "&cUsage: /npc create <id> <skinOwner> [tier]"));
                    return true;
                }
                // Without a tier argument the NPC is created as COMMON.
                IdentityTier tier = IdentityTier.COMMON;
                if (args.length >= 4) {
                    try {
                        // valueOf needs the exact constant name, so the argument is upper-cased
                        // first: "common" becomes COMMON. An unknown name throws
                        // IllegalArgumentException, which is caught below.
                        tier = IdentityTier.valueOf(args[3].toUpperCase());
                    } catch (IllegalArgumentException e) {
                        sender.sendMessage(TextUtils.color(prefix + "&cInvalid tier! Valid tiers: "
                                + String.join(", ", tierNames())));
                        return true;
                    }
                }
                Location location = player.getLocation();
                // A null result is reported as an id clash. The reply gives no other cause.
                NpcData data = npcManager.createTargetNpc(args[1], args[2], tier, location);
                if (data == null) {
                    sender.sendMessage(TextUtils.color(prefix + "&cAn NPC with id '&f" + args[1] + "&c' already exists!"));
                    return true;
                }
                // The reply shows block coordinates, which are the integer floors of the location.
                sender.sendMessage(TextUtils.color(prefix + "&aCreated NPC &f" + args[1] + " &a(" + args[2] + ", "
                        + tier.name() + ") at &f" + location.getBlockX() + " " + location.getBlockY() + " "
                        + location.getBlockZ()));
            }
            case "remove" -> {
                if (args.length < 2) {
                    sender.sendMessage(TextUtils.color(prefix + "&cUsage: /npc remove <id>"));
                    return true;
                }
                // A false result from removeNpc, here and from updateSkin and respawnNpc below, is
                // reported as an unknown id.
                if (npcManager.removeNpc(args[1])) {
                    sender.sendMessage(TextUtils.color(prefix + "&aRemoved NPC &f" + args[1]));
                } else {
                    sender.sendMessage(TextUtils.color(prefix + "&cNo NPC with id '&f" + args[1] + "&c'!"));
                }
            }
            case "list" -> {
                // Size and order come from NpcManager's collection. Nothing here sorts it.
                Collection<NpcData> npcs = npcManager.getAllNpcs();
                if (npcs.isEmpty()) {
                    sender.sendMessage(TextUtils.color(prefix + "&7No NPCs."));
                    return true;
                }
                sender.sendMessage(TextUtils.color(prefix + "&bNPCs (" + npcs.size() + "):"));
                for (NpcData npc : npcs) {
                    Location loc = npc.getLocation();
                    // A null location prints as "?" instead of failing on the block coordinates.
                    String where = loc == null ? "?" : loc.getBlockX() + " " + loc.getBlockY() + " " + loc.getBlockZ();
                    // An NPC without a tier shows its type name instead, so every line still names
                    // a category.
                    sender.sendMessage(TextUtils.color("  &8- &f" + npc.getId() + " &7(skin: &f" + npc.getSkinOwner()
                            + "&7, " + (npc.getTier() == null ? npc.getType().name() : npc.getTier().name())
                            + ", at " + where + ")"));
                }
            }
            case "skin" -> {
                if (args.length < 3) {
                    sender.sendMessage(TextUtils.color(prefix + "&cUsage: /npc skin <id> <owner>"));
                    return true;
                }
                if (npcManager.updateSkin(args[1], args[2])) {
                    sender.sendMessage(TextUtils.color(prefix + "&aNPC &f" + args[1] + " &anow wears the skin of &f" + args[2]));
                } else {
                    sender.sendMessage(TextUtils.color(prefix + "&cNo NPC with id '&f" + args[1] + "&c'!"));
                }
            }
            case "respawn" -> {
                if (args.length < 2) {
                    sender.sendMessage(TextUtils.color(prefix + "&cUsage: /npc respawn <id>"));
                    return true;
                }
                if (npcManager.respawnNpc(args[1])) {
                    sender.sendMessage(TextUtils.color(prefix + "&aRespawned NPC &f" + args[1]));
                } else {
                    sender.sendMessage(TextUtils.color(prefix + "&cNo NPC with id '&f" + args[1] + "&c'!"));
                }
            }
            // An unknown action echoes the lower-cased action together with the usage line.
            default -> sender.sendMessage(TextUtils.color(prefix + "&cUnknown NPC action: &f" + action
                    + " &7Usage: " + USAGE));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // Without permission no suggestions are offered, not even the action names.
        if (!sender.hasPermission(PERMISSION)) {
            return new ArrayList<>();
        }
        if (args.length == 1) {
            return filter(List.of("create", "remove", "list", "skin", "respawn"), args[0]);
        }
        String action = args[0].toLowerCase();
        // Actions that take an existing id complete the second slot from the ids NpcManager
        // currently holds.
        if (args.length == 2 && List.of("remove", "skin", "respawn").contains(action)) {
            List<String> ids = new ArrayList<>();
            for (NpcData npc : plugin.getCoreManager().getNpcManager().getAllNpcs()) ids.add(npc.getId());
            return filter(ids, args[1]);
        }
        // For create and skin the third slot is a skin owner. It is suggested from online player
        // names, but any name can still be typed.
        if (args.length == 3 && (action.equals("create") || action.equals("skin"))) {
            return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[2]);
        }
        // Only create has a fourth slot, the tier.
        if (args.length == 4 && action.equals("create")) {
            return filter(tierNames(), args[3]);
        }
        return new ArrayList<>();
    }

    /**
     * Keeps the options that start with the typed text, ignoring case. For example, "re" leaves
     * remove and respawn, and an empty partial keeps them all.
     */
    private static List<String> filter(List<String> options, String partial) {
        String lower = partial.toLowerCase();
        return options.stream().filter(o -> o.toLowerCase().startsWith(lower)).toList();
    }

    /**
     * Tier names in enum declaration order, shared by the invalid-tier reply and by completion.
     */
    private static List<String> tierNames() {
        return Arrays.stream(IdentityTier.values()).map(IdentityTier::name).toList();
    }
}
