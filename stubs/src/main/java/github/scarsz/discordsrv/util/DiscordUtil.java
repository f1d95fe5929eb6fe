package github.scarsz.discordsrv.util;

import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

/** Stand-in for DiscordSRV's DiscordUtil: sendMessage posts text to a channel. */
public class DiscordUtil {

    public static void sendMessage(TextChannel channel, String message) {
        if (channel == null || message == null || message.isEmpty()) return;
        channel.sendMessage(message).queue();
    }
}
