package github.scarsz.discordsrv.dependencies.jda.api.requests;

/** Stand-in for DiscordSRV's relocated JDA RestAction: a request that queue() carries out. */
public interface RestAction<T> {

    void queue();
}
