package github.scarsz.discordsrv.api.events;

import org.bukkit.entity.Player;

/**
 * Stand-in for DiscordSRV's AchievementMessagePreProcessEvent, fired before an advancement message is relayed to Discord; subscribers may change the
 * message or cancel the relay.
 */
public class AchievementMessagePreProcessEvent extends Event {

    private final String channel;
    private final Player player;
    private String message;

    public AchievementMessagePreProcessEvent(String channel, String message, Player player) {
        this.channel = channel;
        this.message = message;
        this.player = player;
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
}
