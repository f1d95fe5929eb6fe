package github.scarsz.discordsrv.listeners;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.api.events.GameChatMessagePreProcessEvent;
import github.scarsz.discordsrv.util.DiscordUtil;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Stand-in for DiscordSRV's chat listener: fires GameChatMessagePreProcessEvent for each chat
 * line and, unless a subscriber cancelled it, relays "name » message" to the channel.
 */
public class PlayerChatListener implements Listener {

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
        DiscordSRV plugin = DiscordSRV.getPlugin();
        GameChatMessagePreProcessEvent preEvent = DiscordSRV.api.callEvent(new GameChatMessagePreProcessEvent(
                plugin.getMainChatChannel(), event.getMessage(), event.getPlayer()));
        if (preEvent.isCancelled()) return;
        DiscordUtil.sendMessage(plugin.getDestinationTextChannelForGameChannelName(preEvent.getChannel()),
                preEvent.getPlayer().getName() + " \u00bb " + preEvent.getMessage());
    }
}
