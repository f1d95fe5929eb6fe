package github.scarsz.discordsrv.dependencies.jda.api.entities;

import github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction;

/** Stand-in for DiscordSRV's relocated JDA TextChannel: a named channel messages are sent to. */
public interface TextChannel {

    String getName();

    MessageAction sendMessage(CharSequence text);

    MessageAction sendMessageEmbeds(MessageEmbed embed, MessageEmbed... other);
}
