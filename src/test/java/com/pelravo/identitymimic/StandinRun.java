package com.pelravo.identitymimic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandinServer;
import standin.mojang.MojangStandin;

/**
 * Test helper: the stand-in server in-process, with the plug-in from target/classes and the Mojang
 * stand-in behind the api.* settings, driven by the same console steps as the start command.
 */
public final class StandinRun implements AutoCloseable {

    private static final Path PLUGIN = Paths.get("target", "classes");

    private final Path dir;
    private final MojangStandin mojang;
    private StandinServer server;

    private StandinRun(Path dir) {
        this.dir = dir;
        this.mojang = MojangStandin.start(null);
    }

    /** A server with ProtocolLib, on a new data folder under dir. */
    public static StandinRun start(Path dir, String... settings) throws Exception {
        StandinRun run = new StandinRun(dir);
        run.restart(true, settings);
        return run;
    }

    /** Starts (again) on the same data folder; settings are "key=value" lines for config.yml. */
    public void restart(boolean withProtocolLib, String... settings) throws Exception {
        server = new StandinServer(dir, PLUGIN, withProtocolLib);
        server.configureApi(mojang.profilesBase(), mojang.sessionBase());
        if (settings.length > 0) {
            File file = dir.resolve("plugins/IdentityMimic/config.yml").toFile();
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            for (String setting : settings) {
                String[] kv = setting.split("=", 2);
                config.set(kv[0], kv[1].matches("-?\\d+") ? (Object) Integer.valueOf(kv[1]) : kv[1]);
            }
            config.save(file);
        }
        server.start();
    }

    /** Runs the steps and returns the lines they printed. */
    public List<String> run(String... steps) {
        server.clearLines();
        for (String step : steps) {
            server.step(step);
        }
        return server.lines();
    }

    /** Runs the steps and asserts that some printed line contains each expected fragment. */
    public List<String> expect(String[] steps, String... fragments) {
        List<String> lines = run(steps);
        for (String fragment : fragments) {
            assertTrue(lines.stream().anyMatch(l -> l.contains(fragment)),
                    "no line contains \"" + fragment + "\" in:\n" + String.join("\n", lines));
        }
        return lines;
    }

    /**
     * Gives the (joined) player a RARE identity of source and equips it through the channel; the
     * joins must be at least 5 ticks old (the plug-in resumes a joiner's disguise 5 ticks later).
     */
    public List<String> disguise(String player, String source) {
        return run("identity give " + player + " " + source + " RARE", "wait 200", "tick 1",
                player + ": /identity equip " + source, "tick 60");
    }

    /** Moves the player into a second world, one the stand-in server itself does not hold. */
    public void sendToOtherWorld(String player) {
        World nether = (World) Proxy.newProxyInstance(World.class.getClassLoader(), new Class<?>[] {World.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "getName", "toString" -> "world_nether";
                    case "getPlayers" -> List.of();
                    default -> method.getReturnType() == int.class ? 0 : null;
                });
        server.player(player).teleport(new Location(nether, 0, 64, 0));
    }

    /** The printed lines that contain the fragment. */
    public static List<String> grep(List<String> lines, String fragment) {
        return lines.stream().filter(l -> l.contains(fragment)).collect(Collectors.toList());
    }

    public StandinServer server() {
        return server;
    }

    public IdentityMimic plugin() {
        return (IdentityMimic) server.plugin();
    }

    public Path dataFolder() {
        return dir.resolve("plugins/IdentityMimic");
    }

    public boolean exists(String file) {
        return Files.exists(dataFolder().resolve(file));
    }

    /** Stops the server (onDisable); the data folder stays for a restart. */
    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Override
    public void close() {
        stop();
        mojang.close();
    }
}
