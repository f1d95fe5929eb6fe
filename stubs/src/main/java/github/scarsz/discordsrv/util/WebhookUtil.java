package github.scarsz.discordsrv.util;

import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;

import standin.Output;

/**
 * Stand-in for DiscordSRV's WebhookUtil: deliverMessage prints
 * "[discord #channel] [webhook name] message" (and the embed, if any, as the channel does).
 */
public class WebhookUtil {

    public static void deliverMessage(TextChannel channel, String webhookName, String webhookAvatarUrl,
                                      String message, MessageEmbed embed) {
        if (message != null && !message.isEmpty()) {
            Output.line("[discord #" + channel.getName() + "] [webhook " + webhookName + "] " + message);
        }
        if (embed != null) {
            channel.sendMessageEmbeds(embed).queue();
        }
    }
}
