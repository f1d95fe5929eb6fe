package com.pelravo.identitymimic.core.config;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manages plugin configuration files with support for hot-reloading.
 * 
 * <p>Handles multiple YAML configuration files:
 * <ul>
 * <li><b>config.yml</b>: Main plugin settings</li>
 * <li><b>identities.yml</b>: Identity definitions</li>
 * <li><b>gui.yml</b>: GUI layout and customization</li>
 * <li><b>messages.yml</b>: Language and message strings</li>
 * <li><b>abilities.yml</b>: Ability and skill definitions</li>
 * <li><b>triggers.yml</b>: Game mechanics triggers</li>
 * <li><b>items.yml</b>: Custom item definitions</li>
 * <li><b>events.yml</b>: Event configurations</li>
 * </ul>
 * 
 * <p><b>Features:</b>
 * <ul>
 * <li>Automatic file creation from resources</li>
 * <li>Hot-reload capability without server restart</li>
 * </ul>
 * 
 * @see org.bukkit.configuration.file.YamlConfiguration
 */
public class ConfigManager {
    
    private final JavaPlugin plugin;
    private final Map<String, FileConfiguration> configs;
    private final File dataFolder;
    
    /**
     * Creates a new ConfigManager and initializes the config cache.
     * 
     * <p>Creates the plugin data folder if it doesn't exist.
     * 
     * @param plugin Plugin instance for file access and logging
     */
    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // Configs are keyed by the filename exactly as it was passed to loadConfig.
        this.configs = new HashMap<>();
        this.dataFolder = plugin.getDataFolder();
        
        // Create data folder if it doesn't exist
        if (!dataFolder.exists()) {
            // mkdirs also creates any missing parent folders.
            dataFolder.mkdirs();
        }
    }
    
    /**
     * Loads all configuration files.
     * 
     * <p>Creates files from resources if they don't exist yet.
     */
    public void loadAllConfigs() {
        loadConfig("config.yml");
        loadConfig("identities.yml");
        loadConfig("gui.yml");
        loadConfig("messages.yml");
        loadConfig("abilities.yml");
        loadConfig("triggers.yml");
        loadConfig("items.yml");
        loadConfig("events.yml");
        
        plugin.getLogger().info("✓ All configuration files loaded!");
    }
    
    /**
     * Loads a single configuration file.
     * 
     * <p>Creates the file from plugin resources if it doesn't exist.
     * 
     * @param filename Name of the config file to load
     */
    private void loadConfig(String filename) {
        File configFile = new File(dataFolder, filename);
        
        // Save default config if it doesn't exist
        if (!configFile.exists()) {
            // With replace set to false, the bundled default is copied only when the file is
            // absent, so edits on disk are kept. Bukkit throws IllegalArgumentException if the
            // resource is not packaged in the plugin jar.
            plugin.saveResource(filename, false);
        }
        
        // Bukkit logs YAML errors here and returns an empty configuration instead of throwing, so
        // a broken file yields only defaults.
        configs.put(filename, YamlConfiguration.loadConfiguration(configFile));
    }
    
    /**
     * Gets a configuration by filename.
     * 
     * @param filename Name of the config file
     * @return FileConfiguration instance, or main config if not found
     */
    public FileConfiguration getConfig(String filename) {
        // plugin.getConfig() is evaluated on every call. Unknown names fall back to Bukkit's own
        // config.yml instance, which is separate from the one cached here.
        return configs.getOrDefault(filename, plugin.getConfig());
    }
    
    /**
     * Gets the main plugin configuration.
     * 
     * @return Main config.yml FileConfiguration
     */
    public FileConfiguration getMainConfig() {
        return getConfig("config.yml");
    }
    
    /**
     * Saves a configuration file to disk.
     * 
     * @param filename Name of the config to save
     */
    public void saveConfig(String filename) {
        try {
            FileConfiguration config = configs.get(filename);
            if (config != null) {
                // Only cached files are written. The whole file is rewritten from the in-memory
                // state.
                config.save(new File(dataFolder, filename));
            }
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save " + filename + ": " + e.getMessage());
        }
    }
    
    /**
     * Reloads all configuration files from disk.
     * 
     * <p>Hot-reload supported - can be called without server restart.
     */
    public void reloadAllConfigs() {
        // Between the clear and the reload, getConfig returns the fallback. FileConfiguration
        // objects held elsewhere keep their old contents.
        configs.clear();
        loadAllConfigs();
    }
    
    /**
     * Gets the configured database type.
     * 
     * @return Database type (default: sqlite)
     */
    public String getDatabaseType() {
        // If database.type is missing, the type defaults to "sqlite".
        return getMainConfig().getString("database.type", "sqlite");
    }
    
    /**
     * Enables or disables debug mode.
     * 
     * @param enabled true to enable debug logging
     */
    public void setDebugMode(boolean enabled) {
        // The change is written to disk immediately, not only held in memory.
        getMainConfig().set("debug", enabled);
        saveConfig("config.yml");
    }
    
    /**
     * Checks if debug mode is enabled.
     * 
     * @return true if debug logging is enabled
     */
    public boolean isDebugMode() {
        return getMainConfig().getBoolean("debug", false);
    }
    
    /**
     * Gets the plugin prefix for messages.
     * 
     * @return Prefix string with color codes
     */
    public String getPrefix() {
        return getMainConfig().getString("prefix", "&8[&d✦ IdentityMimic&8] &r");
    }
}
