package org.bukkit.event.server;

import org.bukkit.event.Event;

/** Stand-in for Bukkit's org.bukkit.event.server.ServerEvent: an event about the server. */
public abstract class ServerEvent extends Event {

    public ServerEvent() {
        super();
    }

    public ServerEvent(boolean isAsync) {
        super(isAsync);
    }
}
