package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for ProtocolLib's PacketAdapter: a listener for the given (server) packet types at a
 * priority; subclasses override onPacketSending.
 */
public abstract class PacketAdapter implements PacketListener {

    protected Plugin plugin;
    protected ListeningWhitelist receivingWhitelist;
    protected ListeningWhitelist sendingWhitelist;

    public PacketAdapter(Plugin plugin, ListenerPriority listenerPriority, PacketType... types) {
        this.plugin = plugin;
        // All given types go to the sending whitelist; ProtocolLib puts client-sent types in the
        // receiving one.
        Set<PacketType> sending = new LinkedHashSet<>(Arrays.asList(types));
        this.sendingWhitelist = new ListeningWhitelist(listenerPriority, sending);
        this.receivingWhitelist = new ListeningWhitelist(listenerPriority, Set.of());
    }

    @Override
    public void onPacketSending(PacketEvent event) {
    }

    @Override
    public ListeningWhitelist getSendingWhitelist() {
        return sendingWhitelist;
    }
}
