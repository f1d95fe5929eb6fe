package com.pelravo.identitymimic;

import com.pelravo.identitymimic.core.CoreManager;
import com.pelravo.identitymimic.core.config.ConfigManager;
import com.pelravo.identitymimic.disguise.DisguiseManager;
import com.pelravo.identitymimic.identity.IdentityManager;
import com.pelravo.identitymimic.packet.PacketManager;
import com.pelravo.identitymimic.vault.VaultManager;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * IdentityMimic - main plugin class for identity management
 * and permission-based disguise systems.
 * 
 * <p><b>Requirements:</b></p>
 * <ul>
 *   <li>ProtocolLib (for player skin packet manipulation)</li>
 * </ul>
 * 
 * <p><b>Key Responsibilities:</b></p>
 * <ul>
 *   <li>Initialize the plugin and all core managers</li>
 *   <li>Handle plugin enable/disable lifecycle</li>
 *   <li>Provide static access to core managers</li>
 *   <li>Validate plugin dependencies</li>
 * </ul>
 * 
 * @see CoreManager Central manager handling all initialization
 * @see VaultManager Vault system management
 * @see DisguiseManager Temporary impersonation management
 */
public class IdentityMimic extends JavaPlugin {

    private static IdentityMimic instance;
    private CoreManager coreManager;

    /**
     * Called when the plugin is enabled.
     * Initializes all core systems and validates dependencies.
     * 
     * <p>Process:</p>
     * <ol>
     *   <li>Set static instance reference</li>
     *   <li>Validate ProtocolLib dependency</li>
     *   <li>Initialize CoreManager</li>
     * </ol>
     */
    @Override
    public void onEnable() {
        // Set before the dependency check, so getInstance() returns this plugin even when enabling
        // stops early.
        instance = this;

        // Validate ProtocolLib is available (required for disguise system)
        if (!Bukkit
                .getPluginManager()
                .isPluginEnabled("ProtocolLib")) {
            getLogger().severe("=================================================");
            getLogger().severe("CRITICAL ERROR: ProtocolLib NOT FOUND!");
            getLogger().severe("IdentityMimic REQUIRES ProtocolLib for disguises.");
            getLogger().severe("Please install ProtocolLib and restart.");
            getLogger().severe("=================================================");
            // Returns right after disabling, so coreManager stays null and no manager is ever
            // started without ProtocolLib.
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // Initialize the core systems
        coreManager = new CoreManager(this);
        // Runs only after ProtocolLib is confirmed enabled. Every manager getter below depends on
        // it having run.
        coreManager.initialize();
    }

    /**
     * Called when the plugin is disabled.
     * Shuts down the CoreManager if it was initialized.
     */
    @Override
    public void onDisable() {
        // Null when enabling returned at the ProtocolLib check, so there is nothing to shut down.
        if (coreManager != null) {
            coreManager.shutdown();
        }
    }

    /**
     * Returns the plugin instance.
     * 
     * @return The IdentityMimic plugin instance
     */
    public static IdentityMimic getInstance() {
        return instance;
    }

    /**
     * Returns the CoreManager instance.
     * 
     * @return The CoreManager instance
     */
    public CoreManager getCoreManager() {
        return coreManager;
    }

    /**
     * Convenience method to get the config manager.
     * 
     * @return The ConfigManager instance
     */
    public ConfigManager getConfigManager() {
        // The convenience getters dereference coreManager and throw NullPointerException if
        // enabling stopped at the dependency check.
        return coreManager.getConfigManager();
    }

    /**
     * Convenience method to get the identity manager.
     * 
     * @return The IdentityManager instance
     */
    public IdentityManager getIdentityManager() {
        return coreManager.getIdentityManager();
    }

    /**
     * Convenience method to get the vault manager.
     * 
     * @return The VaultManager instance
     */
    public VaultManager getVaultManager() {
        return coreManager.getVaultManager();
    }

    /**
     * Convenience method to get the disguise manager.
     * 
     * @return The DisguiseManager instance
     */
    public DisguiseManager getDisguiseManager() {
        return coreManager.getDisguiseManager();
    }

    /**
     * Convenience method to get the packet manager.
     * 
     * @return The PacketManager instance
     */
    public PacketManager getPacketManager() {
        return coreManager.getPacketManager();
    }
}
