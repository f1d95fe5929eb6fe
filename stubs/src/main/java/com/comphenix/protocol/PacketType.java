package com.comphenix.protocol;

/**
 * Stand-in for ProtocolLib's PacketType: the server-bound play packets IdentityMimic names, by
 * their ProtocolLib constant names (name()).
 */
public class PacketType {

    private final String name;

    private PacketType(String name) {
        this.name = name;
    }

    /** The constant's name, e.g. "PLAYER_INFO_REMOVE". */
    public String name() {
        return name;
    }

    /** Whether this server has the packet: as on 1.21.1, every one but NAMED_ENTITY_SPAWN. */
    public boolean isSupported() {
        return this != Play.Server.NAMED_ENTITY_SPAWN;
    }

    @Override
    public String toString() {
        return name;
    }

    /** Stand-in for PacketType.Play. */
    public static class Play {

        /**
         * Stand-in for PacketType.Play.Server. As on 1.21.1, NAMED_ENTITY_SPAWN is deprecated and
         * unsupported (players spawn with SPAWN_ENTITY): creating one fails, and no packet of it
         * is ever sent.
         */
        public static class Server {
            public static final PacketType SPAWN_ENTITY = new PacketType("SPAWN_ENTITY");
            public static final PacketType PLAYER_INFO_REMOVE = new PacketType("PLAYER_INFO_REMOVE");
            public static final PacketType PLAYER_INFO = new PacketType("PLAYER_INFO");
            public static final PacketType ENTITY_DESTROY = new PacketType("ENTITY_DESTROY");
            public static final PacketType ENTITY_HEAD_ROTATION = new PacketType("ENTITY_HEAD_ROTATION");
            public static final PacketType ENTITY_METADATA = new PacketType("ENTITY_METADATA");
            public static final PacketType SCOREBOARD_TEAM = new PacketType("SCOREBOARD_TEAM");
            public static final PacketType SYSTEM_CHAT = new PacketType("SYSTEM_CHAT");
            public static final PacketType ENTITY_TELEPORT = new PacketType("ENTITY_TELEPORT");
            @Deprecated
            public static final PacketType NAMED_ENTITY_SPAWN = new PacketType("NAMED_ENTITY_SPAWN");
        }
    }
}
