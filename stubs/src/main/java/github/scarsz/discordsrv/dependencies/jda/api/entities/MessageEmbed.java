package github.scarsz.discordsrv.dependencies.jda.api.entities;

/** Stand-in for DiscordSRV's relocated JDA MessageEmbed: the author, title and description shown. */
public class MessageEmbed {

    private final String title;
    private final String description;
    private final AuthorInfo author;

    public MessageEmbed(String title, String description, AuthorInfo author) {
        this.title = title;
        this.description = description;
        this.author = author;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public AuthorInfo getAuthor() {
        return author;
    }

    /** Stand-in for JDA's MessageEmbed.AuthorInfo: its name. */
    public static class AuthorInfo {

        private final String name;

        public AuthorInfo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
