/*
 * Runs the admin subcommand "event trigger <name>" for both players and the console: execute and
 * executeAsConsole both pass into run, which needs only a CommandSender to send feedback to. run
 * checks the two-word syntax, lowercases the event name and switches over four fixed event names.
 * Each event plays sounds, particles or messages to players, and identity_storm also raises heat
 * on every active disguise session from the disguise manager. tabComplete offers the keyword and
 * the four event names as full lists, whatever has been typed so far.
 */
package com.pelravo.identitymimic.commands.admin;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.commands.ConsoleAwareCommand;
import com.pelravo.identitymimic.commands.SubCommand;
import com.pelravo.identitymimic.disguise.DisguiseSession;
import com.pelravo.identitymimic.util.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Admin command to trigger server chaos events
 */
public class EventCommand implements SubCommand, ConsoleAwareCommand {

    private final IdentityMimic plugin;

    public EventCommand(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean execute(Player player, String[] args) {
        return run(player, args);
    }

    @Override
    public boolean executeAsConsole(CommandSender sender, String[] args) {
        return run(sender, args);
    }

    /**
     * Returns true on every path, including the usage error and an unknown event, so a caller
     * never sees false from this command.
     */
    private boolean run(CommandSender feedback, String[] args) {
        // The length check guards the args[1] read below, so "trigger" alone or "fire storm"
        // prints usage instead of failing.
        if (args.length < 2 || !args[0].equalsIgnoreCase("trigger")) {
            feedback.sendMessage(TextUtils.color(
                    plugin.getConfigManager().getPrefix() + "&cUsage: /identity event trigger <event>"));
            return true;
        }

        // Lowercased so that "Identity_Storm" still matches the lowercase case labels; the
        // unknown-event reply echoes this lowercased form.
        String eventName = args[1].toLowerCase();
        String prefix = plugin.getConfigManager().getPrefix();

        switch (eventName) {
            case "identity_storm":
                // Raise heat for every disguised player and warn them
                for (DisguiseSession session : plugin.getDisguiseManager().getActiveSessions()) {
                    // Heat is added to each session even when the player lookup below returns
                    // null; only the action bar and the thunder sound depend on the player being
                    // found.
                    session.addHeat(30.0);
                    Player p = Bukkit.getPlayer(session.getPlayerUUID());
                    if (p != null) {
                        TextUtils.sendActionBar(p, "\u00a74\u00a7l\u26a1 IDENTITY STORM \u26a1 \u00a77Reality is fragmenting!");
                        p.playSound(p.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.5f, 0.8f);
                    }
                }
                Bukkit.broadcastMessage(TextUtils.color("&4&l⚡ &cA wave of chaos ripples through reality..."));
                feedback.sendMessage(TextUtils.color(prefix + "&aSuccessfully triggered &eidentity_storm&a event."));
                break;

            case "chat_distortion":
                // Each online player has a chance to receive one random distorted line
                String[] glitchMsgs = {
                        "&k||||&r &5T̷h̵e̶ ̸v̵o̷i̸d̴ ̸w̶a̸t̸c̷h̸e̷s̷ &k||||",
                        "&8[&4???&8] &cI know who you really are...",
                        "&7<&c???&7> &oWho am I? Who are &nyou&o?",
                        "&4&k||&r &c&lWARNING: &7Identity matrix destabilizing &4&k||"
                };
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // Each online player is rolled independently at 50%, so with 10 online about 5
                    // get a line, though any number from zero to all ten can.
                    if (Math.random() < 0.5) {
                        // nextInt(glitchMsgs.length) picks an index from 0 to 3, giving each
                        // chosen player one line.
                        p.sendMessage(TextUtils.color(glitchMsgs[new Random().nextInt(glitchMsgs.length)]));
                        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BIT, 0.3f, 0.3f);
                    }
                }
                feedback.sendMessage(TextUtils.color(prefix + "&aSuccessfully triggered &echat_distortion&a event."));
                break;

            case "mass_flicker":
                for (DisguiseSession session : plugin.getDisguiseManager().getActiveSessions()) {
                    Player p = Bukkit.getPlayer(session.getPlayerUUID());
                    if (p != null) {
                        // Spawns 40 particles centred one block above the player's position,
                        // spread 0.5 on x and z and 1 on y, with speed 0.05; sessions whose player
                        // is not found are skipped.
                        p.getWorld().spawnParticle(Particle.REVERSE_PORTAL, p.getLocation().add(0, 1, 0), 40, 0.5, 1, 0.5, 0.05);
                    }
                }
                feedback.sendMessage(TextUtils.color(prefix + "&aSuccessfully triggered &emass_flicker&a event."));
                break;

            case "phantom_whispers":
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // A separate 40% roll for each player, and the sound and whisper text are
                    // always sent together.
                    if (Math.random() < 0.4) {
                        p.playSound(p.getLocation(), Sound.ENTITY_VEX_AMBIENT, 0.4f, 0.5f);
                        p.sendMessage(TextUtils.color("&8&o*You hear a distant whisper...*"));
                    }
                }
                feedback.sendMessage(TextUtils.color(prefix + "&aSuccessfully triggered &ephantom_whispers&a event."));
                break;

            // Any other name, including a missing "_" or a typo, ends here and lists the four
            // accepted names.
            default:
                feedback.sendMessage(TextUtils.color(prefix + "&cUnknown chaos event: &f" + eventName));
                feedback.sendMessage(TextUtils.color("&7Available events: &eidentity_storm&7, &echat_distortion&7, &emass_flicker&7, &ephantom_whispers"));
                break;
        }

        return true;
    }

    @Override
    public List<String> tabComplete(Player player, String[] args) {
        // The first argument position only offers the keyword; event names are offered only once
        // "trigger" has been typed, matched case-insensitively.
        if (args.length == 1) {
            return List.of("trigger");
        } else if (args.length == 2 && args[0].equalsIgnoreCase("trigger")) {
            return List.of("identity_storm", "chat_distortion", "mass_flicker", "phantom_whispers");
        }
        return new ArrayList<>();
    }

    @Override
    public String getPermission() {
        return "identitymimic.admin.event";
    }

    @Override
    public String getDescription() {
        return "Trigger a server chaos event";
    }

    @Override
    public String getUsage() {
        return "/identity event trigger <event>";
    }
}
