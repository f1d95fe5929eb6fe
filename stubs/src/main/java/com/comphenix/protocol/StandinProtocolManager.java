package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.events.PacketListener;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedDataValue;
import com.comphenix.protocol.wrappers.WrappedSignedProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket;
import org.bukkit.entity.Player;
import standin.Output;

/**
 * Stand-in for ProtocolLib's protocol manager: keeps the packet listeners; sending a packet runs
 * the listeners of its type in priority order (LOW first; a listener sees cancelled events
 * too, as in ProtocolLib), then, unless cancelled, prints it to the receiver as
 * "[packet Name] TYPE ...", one line per packet.
 */
final class StandinProtocolManager implements ProtocolManager {

    private static final String[] TEAM_METHODS = {"CREATE", "REMOVE", "UPDATE", "ADD_PLAYERS", "REMOVE_PLAYERS"};

    private final List<PacketListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public PacketContainer createPacket(PacketType type) {
        return new PacketContainer(type);
    }

    @Override
    public void addPacketListener(PacketListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removePacketListener(PacketListener listener) {
        listeners.remove(listener);
    }

    void clear() {
        listeners.clear();
    }

    @Override
    public void sendServerPacket(Player receiver, PacketContainer packet) {
        sendServerPacket(receiver, packet, true);
    }

    @Override
    public void sendServerPacket(Player receiver, PacketContainer packet, boolean filters) {
        PacketEvent event = PacketEvent.fromServer(this, packet, receiver);
        List<PacketListener> interested = new ArrayList<>();
        for (PacketListener listener : listeners) {
            if (filters && listener.getSendingWhitelist().getTypes().contains(packet.getType())) {
                interested.add(listener);
            }
        }
        interested.sort(Comparator.comparing((PacketListener listener) -> listener.getSendingWhitelist().getPriority()));
        for (PacketListener listener : interested) {
            try {
                listener.onPacketSending(event);
            } catch (Throwable t) {
                Output.line("[log SEVERE] [ProtocolLib] A packet listener failed on " + packet.getType() + ": " + t);
            }
        }
        if (!event.isCancelled() && receiver.isOnline()) {
            // Where ProtocolLib writes the packet to the player's connection, this stub only
            // prints one line describing the event's current packet, which a listener may have
            // swapped with setPacket, and it prints nothing for a player who is offline.
            Output.to(receiver, "packet", describe(event.getPacket()));
        }
    }

    /** One readable line for a packet, e.g. "PLAYER_INFO [ADD_PLAYER] <uuid> name=Steve textures=none". */
    static String describe(PacketContainer packet) {
        String type = packet.getType().name();
        switch (type) {
            case "PLAYER_INFO": {
                StringJoiner entries = new StringJoiner("; ");
                for (PlayerInfoData data : packet.getPlayerInfoDataLists().read(0)) {
                    entries.add(describe(data));
                }
                return type + " " + packet.getPlayerInfoActions().read(0) + " " + entries;
            }
            case "PLAYER_INFO_REMOVE":
                return type + " " + packet.getUUIDLists().read(0);
            case "ENTITY_DESTROY":
                return type + " " + packet.getIntLists().read(0);
            case "SCOREBOARD_TEAM": {
                int method = packet.getIntegers().read(0);
                StringBuilder line = new StringBuilder(type + " " + packet.getStrings().read(0) + " "
                        + (method >= 0 && method < TEAM_METHODS.length ? TEAM_METHODS[method] : String.valueOf(method)));
                Optional<?> parameters = packet.getSpecificModifier(Optional.class).read(0);
                if (parameters != null && parameters.isPresent()) {
                    ClientboundSetPlayerTeamPacket.Parameters p = (ClientboundSetPlayerTeamPacket.Parameters) parameters.get();
                    line.append(" display=").append(text(p.getDisplayName()))
                            .append(" prefix=").append(text(p.getPlayerPrefix()))
                            .append(" suffix=").append(text(p.getPlayerSuffix()));
                }
                Collection<?> players = packet.getSpecificModifier(Collection.class).read(0);
                if (players != null && !players.isEmpty()) {
                    line.append(" players=").append(players);
                }
                return line.toString();
            }
            case "SPAWN_ENTITY":
                return type + " id=" + packet.getIntegers().read(0) + " uuid=" + packet.getUUIDs().read(0)
                        + " type=" + packet.getEntityTypeModifier().read(0) + position(packet);
            case "ENTITY_METADATA": {
                StringJoiner values = new StringJoiner(", ", "[", "]");
                for (WrappedDataValue value : packet.getDataValueCollectionModifier().read(0)) {
                    values.add(value.getIndex() + "=" + value.getValue());
                }
                return type + " id=" + packet.getIntegers().read(0) + " " + values;
            }
            case "ENTITY_HEAD_ROTATION":
                return type + " id=" + packet.getIntegers().read(0) + " yaw=" + packet.getBytes().read(0);
            case "SYSTEM_CHAT": {
                WrappedChatComponent content = packet.getChatComponents().read(0);
                return type + " " + (content == null ? "" : text((Component) content.getHandle()));
            }
            case "ENTITY_TELEPORT":
                return type + " id=" + packet.getIntegers().read(0) + position(packet);
            default:
                return type;
        }
    }

    private static String describe(PlayerInfoData data) {
        StringBuilder line = new StringBuilder(String.valueOf(data.getProfileId()));
        if (data.getProfile() != null) {
            line.append(" name=").append(data.getProfile().getName());
            WrappedSignedProperty textures = data.getProfile().getProperties().get("textures").stream()
                    .findFirst().orElse(null);
            line.append(" textures=").append(textures == null ? "none" : textures.getValue());
        }
        if (data.getDisplayName() != null) {
            line.append(" display=").append(text((Component) data.getDisplayName().getHandle()));
        }
        return line.toString();
    }

    private static String position(PacketContainer packet) {
        return " x=" + packet.getDoubles().read(0) + " y=" + packet.getDoubles().read(1)
                + " z=" + packet.getDoubles().read(2);
    }

    private static String text(Component component) {
        return component == null ? "" : component.getString();
    }
}
