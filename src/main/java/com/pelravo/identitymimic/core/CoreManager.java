/*
 * Builds the plugin's subsystems, wires them together and tears them down again. The constructor
 * creates the managers that need only the plugin; initialize then runs a fixed sequence: configs,
 * identity definitions, database, the player-data and progression managers built on that database,
 * the disguise system when ProtocolLib is present, NPCs, DiscordSRV, listeners, commands and
 * timers. Fields set during initialize stay null until their step runs, and the disguise fields
 * stay null for the whole run without ProtocolLib, so later steps and shutdown test for null.
 * Shutdown stops tasks and packet handling, then saves identities, vaults and player data before
 * closing the database.
 */
package com.pelravo.identitymimic.core;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.chaos.ChaosItemHandler;
import com.pelravo.identitymimic.chaos.IdentityConflictManager;
import com.pelravo.identitymimic.chaos.IdentitySharingManager;
import com.pelravo.identitymimic.commands.CommandManager;
import com.pelravo.identitymimic.commands.npc.NpcCommand;
import com.pelravo.identitymimic.commands.player.RealChatSubCommand;
import com.pelravo.identitymimic.core.config.ConfigManager;
import com.pelravo.identitymimic.database.Database;
import com.pelravo.identitymimic.database.DatabaseManager;
import com.pelravo.identitymimic.database.MySQLDatabase;
import com.pelravo.identitymimic.database.PlayerDataDatabase;
import com.pelravo.identitymimic.database.SQLiteDatabase;
import com.pelravo.identitymimic.disguise.DisguiseManager;
import com.pelravo.identitymimic.folialib.FoliaLib;
import com.pelravo.identitymimic.identity.IdentityManager;
import com.pelravo.identitymimic.integration.DiscordSRVHook;
import com.pelravo.identitymimic.listeners.ChatListener;
import com.pelravo.identitymimic.listeners.CommandLogListener;
import com.pelravo.identitymimic.listeners.DisguiseEventListener;
import com.pelravo.identitymimic.listeners.KillMessageListener;
import com.pelravo.identitymimic.listeners.PassiveAbilityListener;
import com.pelravo.identitymimic.listeners.PlayerDeathListener;
import com.pelravo.identitymimic.listeners.PlayerLoginListener;
import com.pelravo.identitymimic.listeners.PotionMirrorListener;
import com.pelravo.identitymimic.listeners.WhisperForwardListener;
import com.pelravo.identitymimic.npc.NpcManager;
import com.pelravo.identitymimic.packet.PacketManager;
import com.pelravo.identitymimic.stability.EnergyManager;
import com.pelravo.identitymimic.stability.SoulBarTask;
import com.pelravo.identitymimic.stability.StabilityDecayTask;
import com.pelravo.identitymimic.vault.VaultManager;
import com.pelravo.identitymimic.vault.gui.VaultGUIListener;

import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;

/**
 * Central manager class - orchestrates all plugin components
 */
public class CoreManager {

    private final IdentityMimic plugin;
    /**
     * Scheduler wrapper used for the repeating tasks in startBackgroundTasks; it is created in the
     * constructor, so it exists before any timer is requested.
     */
    private final FoliaLib foliaLib;

    // Managers
    private final ConfigManager configManager;
    private final IdentityManager identityManager;
    private final VaultManager vaultManager;

    // Database managers
    private DatabaseManager databaseManager;
    /**
     * This and the two fields around it stay null until postInitialize runs; shutdown skips the
     * player-data save in that case.
     */
    private PlayerDataManager playerDataManager;
    private ProgressionManager progressionManager;
    private PlayerDataDatabase playerDataDatabase;

    // Disguise system managers
    private DisguiseManager disguiseManager;
    /**
     * This field and the two task fields below are assigned only by initializeDisguiseSystem and
     * stay null when ProtocolLib is not loaded.
     */
    private PacketManager packetManager;
    private StabilityDecayTask stabilityDecayTask;
    private SoulBarTask soulBarTask;
    private final IdentityConflictManager identityConflictManager;
    /**
     * Serves ShareCommand only, which no command route reaches in this version.
     */
    private final IdentitySharingManager identitySharingManager;
    private final EnergyManager energyManager;
    /**
     * Assigned in step 6 of initialize, so shutdown treats it as possibly null.
     */
    private DiscordSRVHook discordSrvHook;

    // NPC manager
    private final NpcManager npcManager;

    /**
     * The /identity handler, kept so that the help sub-command can look the others up. Null until
     * registerCommands() has run.
     */
    private CommandManager commandManager;

    public CoreManager(IdentityMimic plugin) {
        this.plugin = plugin;
        // Only objects that take nothing but the plugin are built here; nothing is loaded,
        // connected or scheduled until initialize runs.
        this.foliaLib = new FoliaLib(plugin);

        // Initialize managers
        this.configManager = new ConfigManager(plugin);
        this.identityManager = new IdentityManager(plugin);
        this.vaultManager = new VaultManager(plugin);
        this.identityConflictManager = new IdentityConflictManager(plugin);
        this.identitySharingManager = new IdentitySharingManager(plugin);
        this.npcManager = new NpcManager(plugin);
        this.energyManager = new EnergyManager(plugin);

        // DatabaseManager, PlayerDataManager, ProgressionManager are initialized
        // after DB type is known. See postInitialize().
    }

    /**
     * Initialize progression managers after database type is known.
     * Called from initialize() after initializeDatabase().
     */
    public void postInitialize() {
        // Create PlayerDataDatabase from the live Database instance (SQLite or MySQL)
        this.playerDataDatabase = new PlayerDataDatabase(
                this.databaseManager.getDatabase());
        // Precondition: databaseManager must already hold a Database, as set by
        // initializeDatabase. The three objects are built in dependency order: the database
        // wrapper, then player data on top of it, then progression on top of player data.
        this.playerDataManager = new PlayerDataManager(plugin, this.playerDataDatabase);
        this.progressionManager = new ProgressionManager(
                plugin, this.playerDataManager);
    }

    /**
     * Initialize all systems (called on plugin enable)
     */
    public void initialize() {
        plugin.getLogger().info("\u00a7d\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        plugin.getLogger().info("§d║     IdentityMimic v1.0 Initializing     ║");
        plugin.getLogger().info("\u00a7d\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");

        // 1. Load configurations
        plugin.getLogger().info("§e→ Loading configurations...");
        // Configs must load first, because the debug flag read two lines down, the identity
        // definitions and the database type read through configManager all come from them.
        configManager.loadAllConfigs();
        energyManager.initialize();
        // A missing debug key leaves debug logging off.
        DebugLogger.initialize(plugin, configManager.getMainConfig().getBoolean("debug", false));

        // 1.5. Load identity definitions (needs config)
        identityManager.loadDefinitions();
        identityConflictManager.initialize();
        identitySharingManager.initialize();

        // 2. Initialize database
        plugin.getLogger().info("§e→ Initializing database...");
        // This must run before postInitialize, which reads the Database this step creates.
        initializeDatabase();

        // Initialize PlayerDataManager and ProgressionManager after DB type is known
        postInitialize();

        // 3. Load all identities from database
        plugin.getLogger().info("§e→ Loading identities from database...");
        // The callback only logs the total once loading reports completion; the steps below are
        // started without using its result.
        identityManager.loadAllIdentitiesAsync(() -> {
            plugin.getLogger().info("§a✓ Loaded " + identityManager.getTotalIdentities() + " identities");
        });

        // 4. Initialize disguise system (requires ProtocolLib)
        plugin.getLogger().info("§e→ Initializing disguise system...");
        initializeDisguiseSystem();

        // 5. Spawn persisted NPCs
        if (disguiseManager != null) {
            // NPCs are initialized only when the disguise system came up, which requires
            // ProtocolLib.
            npcManager.initialize();
        }

        // 6. DiscordSRV integration
        discordSrvHook = new DiscordSRVHook(plugin);
        discordSrvHook.initialize();

        // 7. Register listeners
        plugin.getLogger().info("§e→ Registering listeners...");
        // Listeners are registered after the disguise step so that registerListeners can see
        // whether disguiseManager was created.
        registerListeners();

        // 8. Register commands
        plugin.getLogger().info("§e→ Registering commands...");
        registerCommands();

        // 9. Start background tasks
        plugin.getLogger().info("§e→ Starting background tasks...");
        // Timers start last, after every manager and task they call into has been set up.
        startBackgroundTasks();

        plugin.getLogger().info("\u00a7a\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        plugin.getLogger().info("§a║      ✦ IdentityMimic READY TO CHAOS ✦    ║");
        plugin.getLogger().info("\u00a7a\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
    }

    /**
     * Initialize database connection and schema
     */
    private void initializeDatabase() {
        Database database;
        // The type string is matched ignoring case, so 'SQLite' or 'MYSQL' are accepted; any other
        // value, such as 'postgres', logs a severe message and uses SQLite.
        String dbType = configManager.getDatabaseType();

        if (dbType.equalsIgnoreCase("sqlite")) {
            database = new SQLiteDatabase(plugin);
        } else if (dbType.equalsIgnoreCase("mysql")) {
            database = new MySQLDatabase(plugin);
        } else {
            plugin.getLogger().severe("Database type '" + dbType + "' not recognized! Falling back to SQLite.");
            database = new SQLiteDatabase(plugin);
        }

        databaseManager = new DatabaseManager(plugin, database);
        // databaseManager is assigned before its initialize call; postInitialize later reads its
        // Database through this field.
        databaseManager.initialize();

        plugin.getLogger().info("§a✓ Database initialized (" + database.getType() + ")");
    }

    /**
     * Initialize disguise system (requires ProtocolLib)
     * Does nothing if ProtocolLib is missing
     */
    private void initializeDisguiseSystem() {
        // Check if ProtocolLib is loaded
        if (Bukkit.getPluginManager().getPlugin("ProtocolLib") == null) {
            // Returning here leaves disguiseManager, packetManager, stabilityDecayTask and
            // soulBarTask null, and initialize, registerListeners, startBackgroundTasks and
            // shutdown each check for that.
            plugin.getLogger().severe("§c✗ ProtocolLib not found! Disguise system DISABLED.");
            return;
        }

        // Initialize disguise manager
        disguiseManager = new DisguiseManager(plugin);

        // Initialize packet manager
        packetManager = new PacketManager(plugin, disguiseManager);

        // Inject packet manager into disguise manager
        disguiseManager.initialize(packetManager);

        // Initialize packet manager data structures
        packetManager.initialize();

        // Create stability decay task
        stabilityDecayTask = new StabilityDecayTask(plugin, disguiseManager);

        // Create soul fragment bar task
        soulBarTask = new SoulBarTask(plugin);

        // At this point the disguise and packet managers refer to each other: the packet manager
        // is built around the disguise manager, which receives it through initialize before the
        // packet manager's own initialize runs.
        plugin.getLogger().info("§a✓ Disguise system initialized (ProtocolLib connected)");
    }

    /**
     * Register event listeners
     */
    private void registerListeners() {
        // Each listener is registered with the plugin as its owner, so Bukkit drops these handlers
        // when the plugin is disabled.
        Bukkit.getPluginManager().registerEvents(
                new PlayerLoginListener(plugin),
                plugin
        );

        Bukkit.getPluginManager().registerEvents(
                new PlayerDeathListener(plugin),
                plugin
        );

        Bukkit.getPluginManager().registerEvents(
                new VaultGUIListener(plugin),
                plugin
        );

        Bukkit.getPluginManager().registerEvents(
                new CommandLogListener(plugin),
                plugin
        );

        Bukkit.getPluginManager().registerEvents(
                new ChatListener(plugin),
                plugin
        );

        Bukkit.getPluginManager().registerEvents(
                new ChaosItemHandler(plugin),
                plugin
        );

        Bukkit.getPluginManager().registerEvents(
                new KillMessageListener(plugin),
                plugin
        );

        Bukkit.getPluginManager().registerEvents(
                new WhisperForwardListener(plugin),
                plugin
        );

        Bukkit.getPluginManager().registerEvents(
                new PotionMirrorListener(plugin),
                plugin
        );

        Bukkit.getPluginManager().registerEvents(
                new PassiveAbilityListener(plugin),
                plugin
        );

        // Register DisguiseEventListener only if disguise system is available
        if (disguiseManager != null) {
            // DisguiseEventListener takes a live DisguiseManager in its constructor, so it is
            // skipped without ProtocolLib; the log line below records which set was registered.
            Bukkit.getPluginManager().registerEvents(
                    new DisguiseEventListener(plugin, disguiseManager),
                    plugin
            );
            plugin.getLogger().info("§a✓ Registered event listeners (including disguise system)");
        } else {
            plugin.getLogger().info("§a✓ Registered event listeners");
        }
    }

    /**
     * Register commands
     */
    private void registerCommands() {
        commandManager =
                new CommandManager(plugin);

        // getCommand returns null for a command not declared in the plugin's description file;
        // each block here checks for that and leaves the command unbound rather than failing. The
        // dispatcher serves both execution and tab completion of mimictest.
        PluginCommand command = plugin.getCommand("mimictest");
        if (command != null) {
            command.setExecutor(commandManager);
            command.setTabCompleter(commandManager);
        }

        // Register /npc command
        PluginCommand npcCmd = plugin.getCommand("npc");
        if (npcCmd != null) {
            // One NpcCommand instance acts as both executor and tab completer.
            NpcCommand npcExecutor =
                    new NpcCommand(plugin);
            npcCmd.setExecutor(npcExecutor);
            npcCmd.setTabCompleter(npcExecutor);
        }

        // Register /realchat command
        PluginCommand realChatCmd = plugin.getCommand("realchat");
        if (realChatCmd != null) {
            // RealChatSubCommand is used directly as the Bukkit executor: its onCommand refuses
            // non-player senders and passes the arguments to execute.
            realChatCmd.setExecutor(new RealChatSubCommand(plugin));
            // Tab completion for /realchat is this lambda rather than the sub-command's own
            // method; it yields an empty list for every input.
            realChatCmd.setTabCompleter((sender, cmd, label, args) -> new ArrayList<>());
        }
    }

    /**
     * Start background tasks
     */
    private void startBackgroundTasks() {
        // Start stability decay task
        if (stabilityDecayTask != null) {
            // Both task fields are null when ProtocolLib was missing, so neither task starts in
            // that case.
            stabilityDecayTask.start();
        }

        // Start soul fragment bar (updates every 0.5s = 10 ticks)
        if (soulBarTask != null) {
            // The first update comes after 20 ticks, one second at the normal 20 ticks per second.
            foliaLib.getImpl().runTimer(soulBarTask, 20L, 10L);
        }

        // Global identity decay (every minute)
        foliaLib.getImpl().runTimer(() -> {
            // The rate is read from config on every run rather than once at start, falling back to
            // 0.005 when the key is missing.
            double decayRate = configManager.getMainConfig().getDouble("stability.decay-rate", 0.005);
            identityManager.applyGlobalDecay(decayRate);
        }, 1200L, 1200L);

        // Evict stale skin cache entries every hour
        long oneHourTicks = 60L * 60L * 20L;
        // 60 × 60 × 20 gives 72,000 ticks, one hour at 20 ticks per second, used as both the first
        // delay and the period; eviction uses the async timer.
        foliaLib.getImpl().runTimerAsync(
                () -> identityManager.getSkinResolver().getCache().evictStale(),
                oneHourTicks, oneHourTicks);
    }

    /**
     * Shutdown all systems
     */
    public void shutdown() {
        // Each step tolerates an incomplete initialize: fields that were never assigned are
        // skipped by their null checks.
        plugin.getLogger().info("§cShutting down IdentityMimic...");

        // 0. Disconnect DiscordSRV
        if (discordSrvHook != null) discordSrvHook.shutdown();

        // 1. Stop stability decay task
        if (stabilityDecayTask != null) {
            // The decay task stops before the disguise manager it was built with is shut down.
            stabilityDecayTask.stop();
        }

        // 2. Shutdown disguise manager
        if (disguiseManager != null) {
            disguiseManager.shutdown();
        }

        // 2.5. Shutdown soul fragment bar
        if (soulBarTask != null) {
            soulBarTask.shutdown();
        }

        // 3. Shutdown packet manager
        if (packetManager != null) {
            packetManager.shutdown();
        }

        // 3.5. Despawn all mimic NPCs cleanly
        if (npcManager != null) {
            npcManager.shutdown();
        }

        // 4. Save identity data to database
        if (identityManager != null) {
            // Each store is saved before its cache is cleared, so cached changes are written out
            // rather than dropped.
            identityManager.saveAll();
            identityManager.clearCache();
        }

        // 5. Save vault data to database
        if (vaultManager != null) {
            vaultManager.saveAll();
            vaultManager.clearCache();
        }

        // 5.5. Save player data (level/XP/energy)
        if (playerDataManager != null) {
            playerDataManager.saveAll();
            playerDataManager.clearCache();
        }

        // 6. Shutdown database (close connections)
        if (databaseManager != null) {
            // Closing connections comes after all three saves, so none of them is left writing to
            // a closed database.
            databaseManager.shutdown();
        }

        plugin.getLogger().info("§aIdentityMimic has been disabled.");
    }

    // Manager getters
    public ConfigManager getConfigManager() { return configManager; }
    /**
     * Getters for fields assigned after construction return null until initialize reaches the step
     * that sets them.
     */
    public IdentityManager getIdentityManager() { return identityManager; }
    public VaultManager getVaultManager() { return vaultManager; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    /**
     * Returns null for the whole run when ProtocolLib was not loaded; the same holds for
     * getPacketManager and getSoulBarTask.
     */
    public DisguiseManager getDisguiseManager() { return disguiseManager; }
    public PacketManager getPacketManager() { return packetManager; }
    public IdentityConflictManager getIdentityConflictManager() { return identityConflictManager; }
    public IdentitySharingManager getIdentitySharingManager() { return identitySharingManager; }
    /**
     * This returns null before registerCommands() has run.
     */
    public CommandManager getCommandManager() { return commandManager; }
    public PlayerDataManager getPlayerDataManager() { return playerDataManager; }
    public PlayerDataDatabase getPlayerDataDatabase() { return playerDataDatabase; }
    public ProgressionManager getProgressionManager() { return progressionManager; }
    public FoliaLib getFoliaLib() { return foliaLib; }
    public NpcManager getNpcManager() { return npcManager; }
    public SoulBarTask getSoulBarTask() { return soulBarTask; }
    public DiscordSRVHook getDiscordSrvHook() { return discordSrvHook; }
    public EnergyManager getEnergyManager() { return energyManager; }
}
