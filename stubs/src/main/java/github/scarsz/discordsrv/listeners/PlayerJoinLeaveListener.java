package github.scarsz.discordsrv.listeners;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.util.DiscordUtil;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Stand-in for DiscordSRV's join/leave listener: posts ":arrow_right: **name** joined the game"
 * and ":arrow_left: **name** left the game" to the main channel, unless the player has the
 * discordsrv.silentjoin / discordsrv.silentquit permission.
 */
public class PlayerJoinLeaveListener implements Listener {

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (event.getPlayer().hasPermission("discordsrv.silentjoin")) return;
        DiscordUtil.sendMessage(DiscordSRV.getPlugin().getMainTextChannel(),
                ":arrow_right: **" + event.getPlayer().getName() + "** joined the game");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (event.getPlayer().hasPermission("discordsrv.silentquit")) return;
        DiscordUtil.sendMessage(DiscordSRV.getPlugin().getMainTextChannel(),
                ":arrow_left: **" + event.getPlayer().getName() + "** left the game");
    }
}
