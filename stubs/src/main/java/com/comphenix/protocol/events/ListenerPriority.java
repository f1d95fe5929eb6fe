package com.comphenix.protocol.events;

/** Stand-in for ProtocolLib's ListenerPriority: listeners run from LOW to HIGHEST. */
public enum ListenerPriority {
    LOW, HIGH, HIGHEST
}
