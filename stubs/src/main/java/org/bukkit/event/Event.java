package org.bukkit.event;

/** Stand-in for Bukkit's org.bukkit.event.Event: base of all events (each subclass has a static HandlerList). */
public abstract class Event {

    private final boolean async;
    private String name;

    protected Event() {
        this(false);
    }

    protected Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        if (name == null) {
            name = getClass().getSimpleName();
        }
        return name;
    }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }

    /** Stand-in for Event.Result: allow, deny or default for a part of an interaction. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
