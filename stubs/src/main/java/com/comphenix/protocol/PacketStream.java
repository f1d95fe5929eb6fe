package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;

import org.bukkit.entity.Player;

/** Stand-in for ProtocolLib's PacketStream: sending a packet to a player. */
public interface PacketStream {

    /** Runs the packet listeners, then delivers the packet unless a listener cancelled it. */
    void sendServerPacket(Player receiver, PacketContainer packet);

    /** As above; with filters false no listener runs and the packet is delivered as it is. */
    void sendServerPacket(Player receiver, PacketContainer packet, boolean filters);
}
