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

import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class SystemChatPacketHandler {

    private final IdentityMimic plugin;
    private final ProtocolManager protocolManager;
    private PacketAdapter listener;

    public SystemChatPacketHandler(IdentityMimic plugin) {
        this.plugin = plugin;
        this.protocolManager = ProtocolLibrary.getProtocolManager();
    }

    public void register() {
        final IdentityMimic finalPlugin = this.plugin;
        // HIGHEST runs after lower-priority listeners, so this sees chat already changed by them.
        listener = new PacketAdapter(finalPlugin, ListenerPriority.HIGHEST,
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

                    // Only the whole name is replaced: not inside a longer word (a colour code such
                    // as "\u00a7e" may stand right before it), and not as a JSON key (the name
                    // followed by '":'), so the component's structure stays intact.
                    String replaced = json.replaceAll("(?<!(?<!\u00a7)\\w)" + Pattern.quote(realName) + "(?!\\w|\":)",
                            Matcher.quoteReplacement(session.getDisguisedName()));
                    if (!replaced.equals(json)) {
                        json = replaced;
                        modified = true;
                    }
                }

                // The component is rewritten only when some name was found, so packets with no
                // match are left as they were.
                if (modified) {
                    packet.getChatComponents().write(0, WrappedChatComponent.fromJson(json));
                }
            }
        };
        protocolManager.addPacketListener(listener);
    }

    public void unregister() {
        if (listener != null) {
            protocolManager.removePacketListener(listener);
            listener = null;
        }
    }
}
