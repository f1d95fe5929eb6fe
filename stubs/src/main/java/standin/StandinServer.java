package standin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in server: Paper's server as far as IdentityMimic needs it. Registers and enables the
 * "ProtocolLib" and "DiscordSRV" stand-in plug-ins, loads the plug-in by its plugin.yml, and runs
 * console steps ({@link #step}); what players receive and the log are printed through
 * {@link Output} and also kept for tests ({@link #lines()}).
 *
 * <pre>
 * StandinServer server = new StandinServer(dir, Path.of("target/classes"), true);
 * server.start();
 * server.step("join Alice op");
 * server.step("Alice: /identity stats");
 * assertTrue(server.lines().contains("[chat Alice] ..."));
 * server.stop();
 * </pre>
 */
public final class StandinServer implements Server {

    private static final String VERSION = "1.21.1-R0.1-SNAPSHOT";

    private final Path serverDir;
    private final Path pluginPath;
    private final boolean withProtocolLib;
    private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean echo;
    private volatile boolean capture = true;
    private final StandinScheduler scheduler = new StandinScheduler();
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final StandinConsole console = new StandinConsole(this);
    private final StandinWorld world = new StandinWorld(this);
    private ServerPackets packets;
    private final Map<UUID, StandinPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, String> knownNames = Collections.synchronizedMap(new HashMap<>());
    private final Set<UUID> ops = Collections.synchronizedSet(new HashSet<>());
    private final Map<UUID, PermissionAttachment> stepPermissions = new HashMap<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private final ExecutorService chatThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Async Chat Thread - #0");
        t.setDaemon(true);
        return t;
    });
    private volatile Thread chatThreadRef;
    private volatile Thread mainThread;
    private int nextEntityId = 100;
    private Plugin plugin;
    private boolean stopped;

    public StandinServer(Path serverDir, Path pluginJarOrClassesDir, boolean withProtocolLib) {
        this.serverDir = serverDir;
        this.pluginPath = pluginJarOrClassesDir;
        this.withProtocolLib = withProtocolLib;
        VanillaCommands.register(this, commands);
    }

    // ---- for tests and the console ----

    /** Every line printed since start (or the last clearLines). */
    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    public void clearLines() {
        lines.clear();
    }

    /** Also print each line to standard output (the console entry point does). */
    public void setEcho(boolean value) {
        echo = value;
    }

    /** Keep lines for {@link #lines()} (default true). */
    public void setCapture(boolean value) {
        capture = value;
    }

    /**
     * Before start(): writes api.profile-url and api.session-url into the plug-in's config.yml in
     * the server directory (copied from the plug-in first when absent), e.g. the Mojang stand-in's
     * profilesBase() and sessionBase().
     */
    public void configureApi(String profileUrl, String sessionUrl) throws IOException {
        StandinMain.writeApiUrls(serverDir, pluginPath, profileUrl, sessionUrl);
    }

    /** The loaded plug-in (IdentityMimic), or null when it could not be loaded. */
    public Plugin plugin() {
        return plugin;
    }

    /** An online player by login name, or null. */
    public StandinPlayer player(String loginName) {
        synchronized (players) {
            for (StandinPlayer p : players.values()) {
                if (p.getLoginName().equalsIgnoreCase(loginName)) {
                    return p;
                }
            }
        }
        return null;
    }

    public StandinScheduler scheduler() {
        return scheduler;
    }

    StandinPluginManager pluginManager() {
        return pluginManager;
    }

    World world() {
        return world;
    }

    ServerPackets packets() {
        return packets;
    }

    public Path serverDir() {
        return serverDir;
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---- lifecycle ----

    /** Makes this the Bukkit server, enables ProtocolLib (unless left out), DiscordSRV, then the plug-in. */
    public void start() throws IOException {
        mainThread = Thread.currentThread();
        Output.setSink(l -> {
            if (capture) {
                lines.add(l);
            }
            if (echo) {
                System.out.println(l);
            }
        });
        Output.setNamer(p -> p instanceof StandinPlayer sp ? sp.getLoginName() : p.getName());
        ServerLog.install();
        Bukkit.setServer(this);
        resetStatic("com.comphenix.protocol.ProtocolLibrary");
        resetStatic("github.scarsz.discordsrv.DiscordSRV");
        Files.createDirectories(serverDir.resolve("plugins"));
        packets = new ServerPackets(withProtocolLib);
        List<Plugin> toEnable = new ArrayList<>();
        addIfPresent(toEnable, "ProtocolLib", "5.3.0", "com.comphenix.protocol.ProtocolLib");
        if (!withProtocolLib) {
            // Present but left disabled, as when ProtocolLib fails to enable on an unsupported server
            ServerLog.severe("Error occurred while enabling ProtocolLib v5.3.0 (left out: --no-protocollib)", null);
            toEnable.clear();
        }
        addIfPresent(toEnable, "DiscordSRV", "1.29.0", "github.scarsz.discordsrv.DiscordSRV");
        Plugin main = loadPlugin();
        for (Plugin p : toEnable) {
            pluginManager.enablePlugin(p);
        }
        if (main != null) {
            pluginManager.enablePlugin(main);
        }
        ServerLog.info("Done (0.001s)! For help, type \"help\"");
        scheduler.runDue();
    }

    private static void resetStatic(String className) {
        try {
            Class<?> c = Class.forName(className);
            Method reset = c.getMethod("reset");
            reset.invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            // not there: nothing to reset
        } catch (ReflectiveOperationException e) {
            ServerLog.severe("[standin] " + className + ".reset() failed", e);
        }
    }

    private void addIfPresent(List<Plugin> out, String name, String version, String className) {
        try {
            Class<?> c = Class.forName(className);
            JavaPlugin p = (JavaPlugin) c.getDeclaredConstructor().newInstance();
            File data = serverDir.resolve("plugins").resolve(name).toFile();
            p.init(this, new PluginDescriptionFile(name, version, className), data, c.getClassLoader());
            pluginManager.addPlugin(p);
            p.getLogger().info("Loading server plugin " + p.getDescription().getFullName());
            p.onLoad();
            out.add(p);
        } catch (ClassNotFoundException e) {
            ServerLog.warning("[standin] no " + name + " stand-in (" + className + ")");
        } catch (ReflectiveOperationException | RuntimeException e) {
            ServerLog.severe("Could not load " + name, e);
        }
    }

    /** Loads the plug-in: plugin.yml, a class loader of its own, commands, permissions, onLoad. */
    private Plugin loadPlugin() throws IOException {
        PluginDescriptionFile desc = PluginYml.read(pluginPath);
        List<String> missing = new ArrayList<>();
        for (String dep : desc.getDepend()) {
            if (pluginManager.getPlugin(dep) == null) {
                missing.add(dep);
            }
        }
        if (!missing.isEmpty()) {
            ServerLog.severe("Could not load '" + pluginPath + "' in folder 'plugins'", null);
            Output.line("[log SEVERE] org.bukkit.plugin.UnknownDependencyException: Unknown/missing dependency "
                    + "plugins: " + missing + ". Please download and install these plugins to run '"
                    + desc.getName() + "'.");
            return null;
        }
        URLClassLoader loader = new PluginClassLoader(pluginPath.toAbsolutePath().toUri().toURL(),
                StandinServer.class.getClassLoader());
        loaders.add(loader);
        JavaPlugin p;
        try {
            Class<?> main = Class.forName(desc.getMain(), true, loader);
            p = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            ServerLog.severe("Could not load '" + pluginPath + "' in folder 'plugins'", e);
            return null;
        }
        p.init(this, desc, serverDir.resolve("plugins").resolve(desc.getName()).toFile(), loader);
        pluginManager.addPlugin(p);
        registerCommands(p, desc);
        for (Permission perm : desc.getPermissions()) {
            pluginManager.addPermission(perm);
        }
        p.getLogger().info("Loading server plugin " + desc.getFullName());
        try {
            p.onLoad();
        } catch (RuntimeException e) {
            ServerLog.severe("Error initializing plugin '" + pluginPath + "'", e);
        }
        plugin = p;
        return p;
    }

    /** The plug-in's class loader: its jar or directory, after the server's own classes. */
    private static final class PluginClassLoader extends URLClassLoader {
        static {
            registerAsParallelCapable();
        }

        PluginClassLoader(URL url, ClassLoader parent) {
            super(new URL[] {url}, parent);
        }
    }

    @SuppressWarnings("unchecked")
    private void registerCommands(Plugin p, PluginDescriptionFile desc) {
        String prefix = desc.getName().toLowerCase(Locale.ROOT) + ":";
        for (Map.Entry<String, Map<String, Object>> e : desc.getCommands().entrySet()) {
            String name = e.getKey().toLowerCase(Locale.ROOT);
            Map<String, Object> props = e.getValue();
            PluginCommand cmd = new PluginCommand(e.getKey(), p);
            if (props.get("description") != null) {
                cmd.setDescription(props.get("description").toString());
            }
            if (props.get("usage") != null) {
                cmd.setUsage(props.get("usage").toString());
            }
            if (props.get("permission") != null) {
                cmd.setPermission(props.get("permission").toString());
            }
            List<String> aliases = new ArrayList<>();
            Object a = props.get("aliases");
            if (a instanceof List<?> l) {
                l.forEach(x -> aliases.add(x.toString()));
            } else if (a != null) {
                aliases.add(a.toString());
            }
            cmd.setAliases(aliases);
            commands.put(name, cmd);
            commands.put(prefix + name, cmd);
            for (String alias : aliases) {
                String al = alias.toLowerCase(Locale.ROOT);
                Command had = commands.get(al);
                if (had == null || had instanceof VanillaCommands.Vanilla) {
                    commands.put(al, cmd);
                }
                commands.put(prefix + al, cmd);
            }
        }
    }

    /** Enables or disables a plug-in, as Paper logs it; a failing onEnable disables it again. */
    void setPluginEnabled(Plugin p, boolean enabled) {
        if (!(p instanceof JavaPlugin jp)) {
            return;
        }
        if (enabled) {
            p.getLogger().info("Enabling " + p.getDescription().getFullName());
            try {
                jp.setEnabled(true);
            } catch (Throwable t) {
                ServerLog.severe("Error occurred while enabling " + p.getDescription().getFullName()
                        + " (Is it up to date?)", t);
                pluginManager.disablePlugin(p);
            }
        } else {
            p.getLogger().info("Disabling " + p.getDescription().getFullName());
            try {
                jp.setEnabled(false);
            } catch (Throwable t) {
                ServerLog.severe("Error occurred while disabling " + p.getDescription().getFullName(), t);
            }
        }
    }

    /** Disables the plug-ins (the last enabled first), then lets the players go. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        mainThread = Thread.currentThread();
        ServerLog.info("Stopping server");
        List<Plugin> list = pluginManager.pluginList();
        Collections.reverse(list);
        for (Plugin p : list) {
            pluginManager.disablePlugin(p);
        }
        synchronized (players) {
            for (StandinPlayer p : players.values()) {
                p.setOnline(false);
            }
            players.clear();
        }
        scheduler.shutdown();
        chatThread.shutdownNow();
        for (URLClassLoader l : loaders) {
            try {
                l.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }

    // ---- console steps ----

    /** Runs one console step (see README.md); tasks that came due run right after it. */
    public void step(String line) {
        mainThread = Thread.currentThread();
        String s = line.strip();
        if (s.isEmpty() || s.startsWith("#")) {
            return;
        }
        try {
            Steps.run(this, s);
        } catch (StepException e) {
            Output.line("[standin] " + e.getMessage());
        } catch (RuntimeException e) {
            ServerLog.severe("[standin] step failed: " + s, e);
        }
        scheduler.runDue();
    }

    /** A step that cannot run (unknown player, bad arguments). */
    static final class StepException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        StepException(String message) {
            super(message);
        }
    }

    /** Advances n ticks: due tasks first, then potion effects. */
    void tick(long n) {
        for (long i = 0; i < n; i++) {
            scheduler.advance();
            for (StandinPlayer p : onlineList()) {
                p.tickEffects(scheduler.getCurrentTick());
            }
        }
    }

    List<StandinPlayer> onlineList() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    /** join step: the player logs in (PlayerJoinEvent, join message, tab entries and spawns). */
    StandinPlayer join(String name, boolean op) {
        if (player(name) != null) {
            throw new StepException(name + " is already online");
        }
        StandinPlayer p = new StandinPlayer(this, name, nextEntityId++, world.getSpawnLocation());
        if (op) {
            ops.add(p.getUniqueId());
        }
        boolean before = knownNames.containsKey(p.getUniqueId());
        players.put(p.getUniqueId(), p);
        playedBefore.put(p.getUniqueId(), before);
        knownNames.put(p.getUniqueId(), name);
        PlayerJoinEvent event = new PlayerJoinEvent(p,
                Component.text(name + " joined the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        if (event.joinMessage() != null) {
            broadcast(event.joinMessage());
        }
        for (StandinPlayer q : onlineList()) {
            if (q.canSee(p)) {
                packets.playerInfoAdd(q, p);
            }
            if (q != p && p.canSee(q)) {
                packets.playerInfoAdd(p, q);
            }
        }
        for (StandinPlayer q : onlineList()) {
            if (q == p) {
                continue;
            }
            if (q.canSee(p)) {
                packets.spawnPlayer(q, p);
            }
            if (p.canSee(q)) {
                packets.spawnPlayer(p, q);
            }
        }
        return p;
    }

    private final Map<UUID, Boolean> playedBefore = new HashMap<>();

    /** quit step: PlayerQuitEvent, the player is removed, the others lose the entry. */
    void quit(StandinPlayer p) {
        PlayerQuitEvent event = new PlayerQuitEvent(p, Component.text(p.getName() + " left the game",
                NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        p.setOnline(false);
        p.closeInventory();
        players.remove(p.getUniqueId());
        if (event.quitMessage() != null) {
            broadcast(event.quitMessage());
        }
        for (StandinPlayer q : onlineList()) {
            if (q.canSee(p)) {
                packets.entityDestroy(q, p.getEntityId());
                packets.playerInfoRemove(q, p.getUniqueId());
            }
        }
    }

    /** After setPlayerProfile: the others get the tab entry removed and added again. */
    void refreshProfile(StandinPlayer p) {
        for (StandinPlayer q : onlineList()) {
            if (q != p && q.canSee(p)) {
                packets.playerInfoRemove(q, p.getUniqueId());
                packets.playerInfoAdd(q, p);
            }
        }
    }

    /** The player dies: PlayerDeathEvent, its message to everyone, drops and XP lost, respawn at spawn. */
    void die(StandinPlayer victim, Player killer) {
        victim.setDead(true, killer);
        victim.setHealthRaw(0);
        String msg = killer != null ? victim.getName() + " was slain by " + killer.getName()
                : victim.getName() + " died";
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack i : victim.inventory().getContents()) {
            if (i != null) {
                drops.add(i);
            }
        }
        PlayerDeathEvent event = new PlayerDeathEvent(victim, drops, Math.min(100, victim.getLevel() * 7),
                Component.text(msg));
        pluginManager.callEvent(event);
        if (event.deathMessage() != null) {
            broadcast(event.deathMessage());
        }
        victim.getInventory().clear();
        victim.setLevel(0);
        victim.setExp(0);
        victim.clearEffects(EntityPotionEffectEvent.Cause.DEATH);
        PlayerRespawnEvent respawn = new PlayerRespawnEvent(victim, world.getSpawnLocation(), false, false);
        pluginManager.callEvent(respawn);
        victim.teleport(respawn.getRespawnLocation());
        victim.setHealthRaw(victim.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).getValue());
        victim.setDead(false, killer);
    }

    /** A player's chat line or command (Player.chat and the "Name: text" step). */
    void playerChat(StandinPlayer p, String msg) {
        if (msg.startsWith("/")) {
            playerCommand(p, msg);
            return;
        }
        if (Thread.currentThread() == chatThreadRef) {
            asyncChat(p, msg);
            return;
        }
        try {
            chatThread.submit(() -> {
                chatThreadRef = Thread.currentThread();
                asyncChat(p, msg);
            }).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            ServerLog.severe("[standin] chat failed", e.getCause());
        }
    }

    /** AsyncPlayerChatEvent, then AsyncChatEvent with its outcome (as Paper), then each viewer gets the line. */
    private void asyncChat(StandinPlayer p, String msg) {
        Set<Player> recipients = new LinkedHashSet<>(onlineList());
        AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(true, p, msg, recipients);
        pluginManager.callEvent(legacy);
        String format = legacy.getFormat();
        String legacyMessage = legacy.getMessage();
        ChatRenderer renderer;
        if (format.equals("<%1$s> %2$s")) {
            renderer = ChatRenderer.defaultRenderer();
        } else {
            renderer = (source, displayName, message, viewer) -> LegacyComponentSerializer.legacySection()
                    .deserialize(String.format(format, source.getDisplayName(),
                            LegacyComponentSerializer.legacySection().serialize(message)));
        }
        Component message = legacyMessage.equals(msg) ? Component.text(msg)
                : LegacyComponentSerializer.legacySection().deserialize(legacyMessage);
        Set<Audience> viewers = new LinkedHashSet<>(legacy.getRecipients());
        viewers.add(console);
        AsyncChatEvent modern = new AsyncChatEvent(true, p, viewers, renderer, message, Component.text(msg), null);
        modern.setCancelled(legacy.isCancelled());
        pluginManager.callEvent(modern);
        if (modern.isCancelled()) {
            return;
        }
        for (Audience viewer : modern.viewers()) {
            viewer.sendMessage(modern.renderer().render(p, p.displayName(), modern.message(), viewer));
        }
    }

    /** A player's command: PlayerCommandPreprocessEvent, then the command map. */
    void playerCommand(StandinPlayer p, String msg) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, msg);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        String m = event.getMessage();
        ServerLog.info(p.getName() + " issued server command: " + m);
        if (!dispatchCommand(p, m.startsWith("/") ? m.substring(1) : m)) {
            p.sendMessage("\u00a7cUnknown or incomplete command, see below for error");
        }
    }

    /** A console command: ServerCommandEvent, then the command map. */
    void consoleCommand(String line) {
        org.bukkit.event.server.ServerCommandEvent event = new org.bukkit.event.server.ServerCommandEvent(console,
                line);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        if (!dispatchCommand(console, event.getCommand())) {
            console.sendMessage("Unknown or incomplete command, see below for error");
        }
    }

    boolean isOp(UUID id) {
        return ops.contains(id);
    }

    /** The permissions set by "perm" steps for a player, or null. */
    PermissionAttachment stepPermissions(UUID id) {
        return stepPermissions.get(id);
    }

    void setStepPermission(StandinPlayer p, String node, boolean value) {
        stepPermissions.computeIfAbsent(p.getUniqueId(), k -> new PermissionAttachment(null, p))
                .setPermission(node, value);
    }

    // ---- org.bukkit.Server ----

    public String getBukkitVersion() {
        return VERSION;
    }

    public int getMaxPlayers() {
        return 20;
    }

    public Logger getLogger() {
        return ServerLog.server();
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(onlineList());
    }

    /** Exact login name first, then the online player whose name starts with it (shortest wins). */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (StandinPlayer p : onlineList()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int d = Math.abs(p.getName().length() - lower.length());
                if (d < delta) {
                    found = p;
                    delta = d;
                }
                if (d == 0) {
                    break;
                }
            }
        }
        return found;
    }

    /** By the name the player logged in with (Paper's player list is keyed by it). */
    public Player getPlayerExact(String name) {
        return player(name);
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        if (online != null) {
            return online;
        }
        return new StandinOfflinePlayer(this, id, knownNames.get(id));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginCommand getPluginCommand(String name) {
        Command c = commands.get(name.toLowerCase(Locale.ROOT));
        return c instanceof PluginCommand pc ? pc : null;
    }

    public List<World> getWorlds() {
        return List.of(world);
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Runs a command line (without "/") through the command map; false when there is no such command. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        if (parts.length == 0 || parts[0].isEmpty()) {
            return false;
        }
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command cmd = commands.get(label);
        if (cmd == null) {
            return false;
        }
        try {
            cmd.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            ServerLog.severe("Unhandled exception executing command '" + label + "' in plugin "
                    + (cmd instanceof PluginCommand pc ? pc.getPlugin().getDescription().getFullName() : "minecraft"),
                    t);
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    public int broadcastMessage(String message) {
        return broadcast(LegacyComponentSerializer.legacySection().deserialize(message));
    }

    public int broadcast(Component message) {
        List<StandinPlayer> list = onlineList();
        for (StandinPlayer q : list) {
            q.sendMessage(message);
        }
        console.sendMessage(message);
        return list.size() + 1;
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandinInventory(owner, InventoryType.CHEST, size, title);
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return new StandinBossBar(title, color, style);
    }

    public PlayerProfile createProfile(UUID uuid) {
        return new StandinProfile(uuid, null);
    }

    public PlayerProfile createProfile(UUID uuid, String name) {
        return new StandinProfile(uuid, name);
    }

    /** True on the thread running the console steps (and the tasks they run). */
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

}
