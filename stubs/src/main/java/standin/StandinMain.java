package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in server: the console entry point. Starts the Mojang profile API stand-in, points the
 * plug-in's api.* URLs at it, starts the stand-in server and feeds it the steps read from
 * standard input (one a line, "#" starts a comment) until end of input or "stop".
 * Options: --plugin &lt;jar|dir&gt; (default target/IdentityMimic-1.0.jar), --dir &lt;serverDir&gt;
 * (default run), --no-protocollib (ProtocolLib present but not enabled), --mojang-data &lt;file&gt;.
 */
public final class StandinMain {

    private StandinMain() {
    }

    public static void main(String[] args) throws Exception {
        Path plugin = Paths.get("target/IdentityMimic-1.0.jar");
        Path dir = Paths.get("run");
        boolean protocolLib = true;
        Path mojangData = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--plugin" -> plugin = Paths.get(args[++i]);
                case "--dir" -> dir = Paths.get(args[++i]);
                case "--no-protocollib" -> protocolLib = false;
                case "--mojang-data" -> mojangData = Paths.get(args[++i]);
                default -> {
                    System.err.println("unknown option " + args[i]);
                    System.err.println("usage: [--plugin <jar|dir>] [--dir <serverDir>] [--no-protocollib]"
                            + " [--mojang-data <file>]");
                    System.exit(2);
                }
            }
        }
        Object mojang = startMojang(mojangData);
        if (mojang != null) {
            String profiles = (String) mojang.getClass().getMethod("profilesBase").invoke(mojang);
            String session = (String) mojang.getClass().getMethod("sessionBase").invoke(mojang);
            writeApiUrls(dir, plugin, profiles, session);
        }
        StandinServer server = new StandinServer(dir, plugin, protocolLib);
        server.setEcho(true);
        server.setCapture(false);
        int rc = 0;
        try {
            server.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                String step = line.strip();
                if (step.isEmpty() || step.startsWith("#")) {
                    continue;
                }
                if (step.equals("stop")) {
                    break;
                }
                server.step(step);
            }
        } catch (Exception e) {
            e.printStackTrace();
            rc = 1;
        } finally {
            server.stop();
            if (mojang != null) {
                try {
                    mojang.getClass().getMethod("close").invoke(mojang);
                } catch (ReflectiveOperationException ignored) {
                    // nothing left to close
                }
            }
        }
        System.out.flush();
        System.exit(rc);
    }

    /** Starts standin.mojang.MojangStandin (reflectively: it may be missing); null when it cannot. */
    public static Object startMojang(Path dataFile) {
        try {
            Class<?> c = Class.forName("standin.mojang.MojangStandin");
            Method start = c.getMethod("start", Path.class);
            return start.invoke(null, dataFile);
        } catch (ClassNotFoundException e) {
            System.err.println("[standin] no Mojang stand-in: " + e);
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mojang stand-in did not start", e.getCause() != null ? e.getCause() : e);
        }
    }

    /**
     * Writes api.profile-url and api.session-url into serverDir/plugins/&lt;name&gt;/config.yml
     * (copied from the plug-in first when absent), keeping every other line.
     */
    public static void writeApiUrls(Path serverDir, Path pluginJarOrDir, String profileUrl, String sessionUrl)
            throws IOException {
        org.bukkit.plugin.PluginDescriptionFile yml = PluginYml.read(pluginJarOrDir);
        Path folder = serverDir.resolve("plugins").resolve(yml.getName());
        Files.createDirectories(folder);
        Path config = folder.resolve("config.yml");
        if (!Files.exists(config)) {
            try (URLClassLoader cl = new URLClassLoader(new URL[] {pluginJarOrDir.toUri().toURL()}, null);
                    InputStream res = cl.getResourceAsStream("config.yml")) {
                if (res != null) {
                    Files.copy(res, config);
                }
            }
        }
        List<String> lines = Files.exists(config)
                ? new ArrayList<>(Files.readAllLines(config, StandardCharsets.UTF_8)) : new ArrayList<>();
        int apiAt = -1;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).matches("api:\\s*(#.*)?")) {
                apiAt = i;
                break;
            }
        }
        if (apiAt < 0) {
            lines.add("api:");
            apiAt = lines.size() - 1;
        }
        boolean profileDone = false;
        boolean sessionDone = false;
        int end = apiAt + 1;
        for (; end < lines.size(); end++) {
            String l = lines.get(end);
            if (!l.isEmpty() && !Character.isWhitespace(l.charAt(0)) && !l.startsWith("#")) {
                break;
            }
            if (l.matches("\\s+profile-url:.*")) {
                lines.set(end, "  profile-url: \"" + profileUrl + "\"");
                profileDone = true;
            } else if (l.matches("\\s+session-url:.*")) {
                lines.set(end, "  session-url: \"" + sessionUrl + "\"");
                sessionDone = true;
            }
        }
        if (!sessionDone) {
            lines.add(apiAt + 1, "  session-url: \"" + sessionUrl + "\"");
        }
        if (!profileDone) {
            lines.add(apiAt + 1, "  profile-url: \"" + profileUrl + "\"");
        }
        Files.write(config, lines, StandardCharsets.UTF_8);
    }
}
