/*
 * Unlike JDA, nothing reaches Discord: each queue() prints one line per text or embed, and the
 * embed line leaves out any null author, title or description.
 */
package github.scarsz.discordsrv.dependencies.jda.internal.entities;

import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction;

import java.util.ArrayList;
import java.util.List;

import standin.Output;

/**
 * Stand-in for DiscordSRV's relocated JDA TextChannelImpl: what is sent prints as
 * "[discord #name] text"; an embed as "[discord #name] [embed] author | title | description".
 */
public class TextChannelImpl implements TextChannel {

    private final String name;

    public TextChannelImpl(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public MessageAction sendMessage(CharSequence text) {
        return () -> Output.line("[discord #" + name + "] " + text);
    }

    @Override
    public MessageAction sendMessageEmbeds(MessageEmbed embed, MessageEmbed... other) {
        List<MessageEmbed> embeds = new ArrayList<>(List.of(embed));
        embeds.addAll(List.of(other));
        return () -> embeds.forEach(e -> {
            List<String> parts = new ArrayList<>();
            if (e.getAuthor() != null) parts.add(e.getAuthor().getName());
            if (e.getTitle() != null) parts.add(e.getTitle());
            if (e.getDescription() != null) parts.add(e.getDescription());
            Output.line("[discord #" + name + "] [embed] " + String.join(" | ", parts));
        });
    }
}
