package com.comphenix.protocol;

/** Stand-in for ProtocolLib's ProtocolLibrary: the one ProtocolManager. */
public class ProtocolLibrary {

    private static final StandinProtocolManager MANAGER = new StandinProtocolManager();

    public static ProtocolManager getProtocolManager() {
        return MANAGER;
    }

    /** Stand-in only: forgets every packet listener, between in-process server runs. */
    public static void reset() {
        MANAGER.clear();
    }
}
