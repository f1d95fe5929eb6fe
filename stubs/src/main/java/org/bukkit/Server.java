package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import com.destroystokyo.paper.profile.PlayerProfile;

/**
 * Stand-in for Bukkit's org.bukkit.Server: the members IdentityMimic and the Bukkit statics call.
 * Implemented by the stand-in server (standin.StandinServer).
 */
public interface Server {

    String getBukkitVersion();

    int getMaxPlayers();

    Logger getLogger();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(String name);

    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(UUID id);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    PluginCommand getPluginCommand(String name);

    List<World> getWorlds();

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    /** Sends a (legacy-coloured) message to every online player and the console; returns how many got it. */
    int broadcastMessage(String message);

    Inventory createInventory(InventoryHolder owner, int size, String title);

    BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags);

    PlayerProfile createProfile(UUID uuid);

    PlayerProfile createProfile(UUID uuid, String name);

    boolean isPrimaryThread();
}
