package github.scarsz.discordsrv.api.events;

import org.bukkit.entity.Player;

/**
 * Stand-in for DiscordSRV's GameChatMessagePreProcessEvent, fired before a chat line is relayed to Discord; subscribers may change the
 * message or cancel the relay.
 */
public class GameChatMessagePreProcessEvent extends Event {

    private final String channel;
    private final Player player;
    private String message;
    private boolean cancelled;

    public GameChatMessagePreProcessEvent(String channel, String message, Player player) {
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

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
