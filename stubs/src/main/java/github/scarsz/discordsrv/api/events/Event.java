package github.scarsz.discordsrv.api.events;

/** Stand-in for DiscordSRV's API event base class (the type ApiManager.callEvent takes). */
public abstract class Event {
}
