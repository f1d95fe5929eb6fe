package github.scarsz.discordsrv.api.events;

import org.bukkit.entity.Player;

/**
 * Stand-in for DiscordSRV's DeathMessagePreProcessEvent, fired before a death message is relayed to Discord; subscribers may change the
 * message or cancel the relay.
 */
public class DeathMessagePreProcessEvent extends Event {

    private final String channel;
    private final Player player;
    private String message;
    private boolean cancelled;

    public DeathMessagePreProcessEvent(String channel, String message, Player player) {
        this.channel = channel;
        this.message = message;
        this.player = player;
    }

    public String getChannel() {
        return channel;
    }

    public Player getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
