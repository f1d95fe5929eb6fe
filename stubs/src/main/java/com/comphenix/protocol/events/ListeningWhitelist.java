package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.Set;

/** Stand-in for ProtocolLib's ListeningWhitelist: the packet types a listener wants, and its priority. */
public class ListeningWhitelist {

    private final ListenerPriority priority;
    private final Set<PacketType> types;

    ListeningWhitelist(ListenerPriority priority, Set<PacketType> types) {
        this.priority = priority;
        this.types = types;
    }

    public ListenerPriority getPriority() {
        return priority;
    }

    public Set<PacketType> getTypes() {
        return types;
    }
}
