package github.scarsz.discordsrv.dependencies.jda.api.requests.restaction;

import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.requests.RestAction;

/** Stand-in for DiscordSRV's relocated JDA MessageAction: sending one message to a channel. */
public interface MessageAction extends RestAction<Message> {
}
