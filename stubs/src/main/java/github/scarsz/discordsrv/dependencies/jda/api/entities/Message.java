package github.scarsz.discordsrv.dependencies.jda.api.entities;

/** Stand-in for DiscordSRV's relocated JDA Message (only named as MessageAction's result type). */
public interface Message {
}
