package standin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Stand-in server: the vanilla commands a session needs: msg/tell/w (whispers)
 * (also as "minecraft:...").
 */
final class VanillaCommands {

    private VanillaCommands() {
    }

    /** A vanilla command (plug-in aliases may take its label). */
    abstract static class Vanilla extends Command {
        final StandinServer server;
        final boolean opOnly;

        Vanilla(StandinServer server, String name, boolean opOnly, String... aliases) {
            super(name, "", "/" + name, Arrays.asList(aliases));
            this.server = server;
            this.opOnly = opOnly;
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            if (opOnly && !sender.isOp()) {
                sender.sendMessage("\u00a7cUnknown or incomplete command, see below for error");
                return true;
            }
            run(sender, args);
            return true;
        }

        abstract void run(CommandSender sender, String[] args);

        String name(CommandSender s) {
            return s instanceof Player p ? p.getName() : "Server";
        }
    }

    static void register(StandinServer server, Map<String, Command> map) {
        List<Vanilla> all = List.of(
                new Vanilla(server, "msg", false, "tell", "w") {
                    @Override
                    void run(CommandSender sender, String[] args) {
                        if (args.length < 2) {
                            sender.sendMessage("\u00a7cUnknown or incomplete command, see below for error");
                            return;
                        }
                        // Only an exact player name is looked up, whereas vanilla /msg also
                        // accepts target selectors such as @a or @p.
                        Player target = server.getPlayerExact(args[0]);
                        if (target == null) {
                            sender.sendMessage("\u00a7cNo player was found");
                            return;
                        }
                        String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                        // Both lines are sent as fixed English legacy text in gray italics,
                        // whereas vanilla sends them as translatable messages under the
                        // commands.message.display keys.
                        sender.sendMessage("\u00a77\u00a7oYou whisper to " + target.getName() + ": " + text);
                        target.sendMessage("\u00a77\u00a7o" + name(sender) + " whispers to you: " + text);
                    }
                });
        for (Vanilla v : all) {
            map.put(v.getName(), v);
            map.put("minecraft:" + v.getName(), v);
            for (String a : v.getAliases()) {
                map.put(a, v);
                map.put("minecraft:" + a, v);
            }
        }
    }

    static Material material(String name) {
        String n = name.toUpperCase(java.util.Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) {
            n = n.substring("MINECRAFT:".length());
        }
        try {
            return Material.valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
