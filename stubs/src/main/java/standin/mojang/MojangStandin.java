package standin.mojang;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Mojang's profile API: an HTTP server on 127.0.0.1 (a free port) answering
 * GET /users/profiles/minecraft/&lt;name&gt; (name to id) and GET /session/minecraft/profile/&lt;id&gt;
 * (id to profile with its textures property, signed with ?unsigned=false) from a data file of
 * known players (YAML, see the bundled mojang-players.yml); unknown names and ids get 404.
 */
public final class MojangStandin {

    /**
     * Both paths are served from one local host and port, whereas Mojang answers name lookups and
     * session profiles on two separate hosts; profilesBase and sessionBase give the two base URLs
     * to use in their place.
     */
    private static final String PROFILES_PATH = "/users/profiles/minecraft/";
    private static final String SESSION_PATH = "/session/minecraft/profile/";

    private final HttpServer server;
    private final Map<String, Map<String, Object>> byName = new HashMap<>();
    private final Map<String, Map<String, Object>> byId = new HashMap<>();

    private MojangStandin(List<Map<String, Object>> players) throws IOException {
        for (Map<String, Object> player : players) {
            byName.put(String.valueOf(player.get("name")).toLowerCase(Locale.ROOT), player);
            byId.put(String.valueOf(player.get("id")).toLowerCase(Locale.ROOT), player);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server over the players in dataFile, or over the bundled data if it is null. */
    public static MojangStandin start(Path dataFile) {
        try (InputStream in = dataFile == null
                ? MojangStandin.class.getResourceAsStream("/mojang-players.yml")
                : Files.newInputStream(dataFile)) {
            Map<String, List<Map<String, Object>>> data = new Yaml().load(in);
            return new MojangStandin(data.get("players"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String profilesBase() {
        return base() + PROFILES_PATH;
    }

    public String sessionBase() {
        return base() + SESSION_PATH;
    }

    public void close() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> player = null;
        if (path.startsWith(PROFILES_PATH)) {
            player = byName.get(path.substring(PROFILES_PATH.length()).toLowerCase(Locale.ROOT));
        } else if (path.startsWith(SESSION_PATH)) {
            player = byId.get(path.substring(SESSION_PATH.length()).replace("-", "").toLowerCase(Locale.ROOT));
        }
        if (!"GET".equals(exchange.getRequestMethod()) || player == null) {
            JsonObject error = new JsonObject();
            error.addProperty("path", path);
            error.addProperty("errorMessage", "Couldn't find any profile for " + path);
            send(exchange, 404, error);
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("id", String.valueOf(player.get("id")));
        body.addProperty("name", String.valueOf(player.get("name")));
        if (path.startsWith(SESSION_PATH)) {
            JsonObject textures = new JsonObject();
            textures.addProperty("name", "textures");
            textures.addProperty("value", String.valueOf(player.get("textures")));
            String query = exchange.getRequestURI().getQuery();
            if (query != null && query.contains("unsigned=false")) {
                textures.addProperty("signature", String.valueOf(player.get("signature")));
            }
            JsonArray properties = new JsonArray();
            properties.add(textures);
            body.add("properties", properties);
        }
        send(exchange, 200, body);
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
