package com.comphenix.protocol.events;

/** Stand-in for ProtocolLib's ListenerPriority: listeners run from LOWEST to MONITOR. */
public enum ListenerPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
