package com.pelravo.identitymimic.packet.handlers;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.WrappedDataValue;
import com.comphenix.protocol.wrappers.WrappedWatchableObject;
import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.disguise.DisguiseManager;
import com.pelravo.identitymimic.disguise.DisguiseSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * PacketListener sur ENTITY_METADATA — force toutes les couches de skin (index 17)
 * dans les métadonnées des joueurs disguisés avant qu'elles n'arrivent aux autres joueurs.
 */
public class MetadataPacketHandler {

    private final IdentityMimic plugin;
    private final DisguiseManager disguiseManager;
    private final ProtocolManager protocolManager;

    private PacketAdapter metadataListener;

    public MetadataPacketHandler(IdentityMimic plugin, DisguiseManager disguiseManager) {
        this.plugin = plugin;
        this.disguiseManager = disguiseManager;
        this.protocolManager = ProtocolLibrary.getProtocolManager();
    }

    /**
     * Enregistre le listener de paquets sur ENTITY_METADATA.
     */
    public void register() {
        metadataListener = new PacketAdapter(plugin, ListenerPriority.HIGH,
                PacketType.Play.Server.ENTITY_METADATA) {
            @Override
            public void onPacketSending(PacketEvent event) {
                handleMetadataPacket(event);
            }
        };

        protocolManager.addPacketListener(metadataListener);

        if (plugin.getConfigManager().isDebugMode()) {
            plugin.getLogger().info("[PACKET] MetadataPacketHandler registered");
        }
    }

    /**
     * Supprime le listener de paquets.
     */
    public void unregister() {
        if (metadataListener != null) {
            protocolManager.removePacketListener(metadataListener);
            metadataListener = null;
        }
    }

    /**
     * Intercepte les paquets de métadonnées des joueurs disguisés et modifie les couches de skin.
     */
    private void handleMetadataPacket(PacketEvent event) {
        // A packet already cancelled by an earlier listener will not be sent, so editing it would
        // have no effect.
        if (event.isCancelled()) return;
        // This cheap check runs before the scan of online players, which would otherwise happen
        // for every metadata packet.
        if (!disguiseManager.hasActiveDisguises()) return;

        try {
            PacketContainer packet = event.getPacket();
            // The first integer of ENTITY_METADATA is the entity ID whose metadata is being sent.
            int entityId = packet.getIntegers().read(0);
            
            // On vérifie si c'est une entité qu'on suit (joueur disguisé)
            Player receiver = event.getPlayer();
            
            // This is null for any entity that is not an online player, so mobs and other entities
            // are never altered.
            Player targetPlayer = findPlayerByEntityId(entityId);
            
            if (targetPlayer == null) return;
            UUID targetUUID = targetPlayer.getUniqueId();

            if (!disguiseManager.isDisguised(targetUUID)) return;

            // Si c'est le joueur qui reçoit son propre paquet, on ne touche à rien
            if (receiver.getUniqueId().equals(targetUUID)) return;
            
            Optional<DisguiseSession> sessionOpt = disguiseManager.getSession(targetUUID);
            if (sessionOpt.isEmpty()) return;

            // The server hands one packet to every viewer, the disguised player included, so the
            // change goes into a copy for this receiver.
            packet = packet.deepClone();
            event.setPacket(packet);
            modifySkinLayerFlags(packet);

        } catch (Exception e) {
            // Paquets incompatibles ignorés silencieusement
        }
    }

    /**
     * Force toutes les couches de skin (index 17) à 127 dans les métadonnées.
     * Essaie d'abord les WrappedDataValue, puis les WrappedWatchableObject.
     */
    @SuppressWarnings("unchecked")
    private void modifySkinLayerFlags(PacketContainer packet) {
        try {
            List<WrappedDataValue> dataValues = 
                    packet.getDataValueCollectionModifier().readSafely(0);
                    
            if (dataValues != null) {
                boolean found = false;
                // ArrayList copies shallowly, so setValue below changes the same wrapper objects
                // that the copy holds.
                List<WrappedDataValue> modifiableList = new ArrayList<>(dataValues);
                
                for (int i = 0; i < modifiableList.size(); i++) {
                    WrappedDataValue value = modifiableList.get(i);
                    
                    if (value.getIndex() == 17) { // Index des couches de skin
                        // 127 has all seven low bits set, turning on every skin layer flag.
                        value.setValue((byte) 127);
                        found = true;
                        // Only the first index-17 entry is changed.
                        break;
                    }
                }
                
                // If no index-17 entry is found, the method falls through to the watchable path
                // instead of returning.
                if (found) {
                    packet.getDataValueCollectionModifier().write(0, modifiableList);
                    return;
                }
            }
        } catch (Throwable t) { /* Ignorer l'incompatibilité des versions */ }

        // Repli sur les WrappedWatchableObject
        try {
            List<WrappedWatchableObject> watchableObjects =
                    packet.getWatchableCollectionModifier().readSafely(0);

            if (watchableObjects != null) {
                for (WrappedWatchableObject watchable : watchableObjects) {
                    if (watchable.getIndex() == 17) {
                        Object rawValue = watchable.getRawValue();
                        // A non-Byte value at index 17 is left as it is, because a Byte is what
                        // gets written.
                        if (rawValue instanceof Byte) {
                            watchable.setValue((byte) 127);
                        }
                    }
                }
                // The list is written back even when no entry matched.
                packet.getWatchableCollectionModifier().write(0, watchableObjects);
            }
        } catch (Throwable t) { /* Ignorer l'incompatibilité des fallbacks */ }
    }

    /**
     * Trouve un joueur par son ID d'entité.
     */
    private Player findPlayerByEntityId(int entityId) {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player.getEntityId() == entityId) return player;
        }
        return null;
    }
}
