package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketListener;

/** Stand-in for ProtocolLib's ProtocolManager: packet creation and packet listeners. */
public interface ProtocolManager extends PacketStream {

    PacketContainer createPacket(PacketType type);

    void addPacketListener(PacketListener listener);

    void removePacketListener(PacketListener listener);
}
