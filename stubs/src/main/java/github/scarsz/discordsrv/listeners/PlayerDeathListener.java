package github.scarsz.discordsrv.listeners;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.api.events.DeathMessagePreProcessEvent;
import github.scarsz.discordsrv.util.DiscordUtil;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * Stand-in for DiscordSRV's death listener: fires DeathMessagePreProcessEvent with the final
 * death message and, unless a subscriber cancelled it, relays the message to the channel.
 */
public class PlayerDeathListener implements Listener {

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerDeath(PlayerDeathEvent event) {
        String deathMessage = event.getDeathMessage();
        if (deathMessage == null || deathMessage.isBlank()) return;
        DiscordSRV plugin = DiscordSRV.getPlugin();
        DeathMessagePreProcessEvent preEvent = DiscordSRV.api.callEvent(new DeathMessagePreProcessEvent(
                plugin.getMainChatChannel(), deathMessage, event.getEntity()));
        if (preEvent.isCancelled()) return;
        DiscordUtil.sendMessage(plugin.getDestinationTextChannelForGameChannelName(preEvent.getChannel()),
                preEvent.getMessage());
    }
}
