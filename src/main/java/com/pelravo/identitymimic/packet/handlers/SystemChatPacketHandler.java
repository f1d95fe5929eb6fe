package com.pelravo.identitymimic.packet.handlers;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.disguise.DisguiseSession;


public class SystemChatPacketHandler {

    private final IdentityMimic plugin;
    private final ProtocolManager protocolManager;

    public SystemChatPacketHandler(IdentityMimic plugin) {
        this.plugin = plugin;
        this.protocolManager = ProtocolLibrary.getProtocolManager();
    }

    public void register() {
        final IdentityMimic finalPlugin = this.plugin;
        // HIGHEST runs after lower-priority listeners, so this sees chat already changed by them.
        protocolManager.addPacketListener(new PacketAdapter(finalPlugin, ListenerPriority.HIGHEST,
                PacketType.Play.Server.SYSTEM_CHAT) {
            @Override
            public void onPacketSending(PacketEvent event) {
                PacketContainer packet = event.getPacket();
                WrappedChatComponent component = packet.getChatComponents().readSafely(0);
                if (component == null) return;

                String json = component.getJson();
                boolean modified = false;

                // Replace any occurrences of disguised users' real names with their disguised names
                for (DisguiseSession session : finalPlugin.getCoreManager().getDisguiseManager().getActiveSessions()) {
                    if (!session.isDisguised()) continue;

                    // The session holds the real name; the player's own name is the alias now.
                    // Sessions whose player has no known name are skipped.
                    String realName = session.getOriginalPlayerName();
                    if (realName == null) continue;

                    // The match is a plain substring search over the whole JSON text. A real name
                    // is therefore also replaced inside a longer word or in non-display fields of
                    // the component.
                    if (json.contains(realName)) {
                        json = json.replace(realName, session.getDisguisedName());
                        modified = true;
                    }
                }

                // The component is rewritten only when some name was found, so packets with no
                // match are left as they were.
                if (modified) {
                    packet.getChatComponents().write(0, WrappedChatComponent.fromJson(json));
                }
            }
        });
    }
}
