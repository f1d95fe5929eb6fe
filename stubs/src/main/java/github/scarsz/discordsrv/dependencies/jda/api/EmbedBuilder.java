package github.scarsz.discordsrv.dependencies.jda.api;

import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;

import java.awt.Color;

/**
 * Stand-in for DiscordSRV's relocated JDA EmbedBuilder: the setters the hook calls and build().
 * The colour and the author's links are accepted but not shown.
 */
public class EmbedBuilder {

    private String title;
    private String description;
    private MessageEmbed.AuthorInfo author;

    public EmbedBuilder setColor(Color color) {
        return this;
    }

    public EmbedBuilder setAuthor(String name, String url, String iconUrl) {
        this.author = name == null ? null : new MessageEmbed.AuthorInfo(name);
        return this;
    }

    public EmbedBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public EmbedBuilder setDescription(CharSequence description) {
        this.description = description == null ? null : description.toString();
        return this;
    }

    public MessageEmbed build() {
        return new MessageEmbed(title, description, author);
    }
}
