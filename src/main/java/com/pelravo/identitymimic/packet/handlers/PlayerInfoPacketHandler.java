/*
 * Rewrites outgoing player-info packets so that each disguised player appears to a viewer under
 * the identity chosen for that viewer, with that identity's name, display name and skin. It also
 * sends hand-built remove-then-add packet pairs that switch one viewer between a player's spoofed
 * entry and real entry. A static initializer looks up the server's packet, entry, profile,
 * property and chat-component internals once by reflection and caches them in static fields. The
 * packet listener and the send methods then rebuild entries through those cached handles, and
 * createSpoofedNmsProfile supplies the swapped profile. If the reflection lookups fail, the
 * listener returns without changes, and the send methods catch and log their own exceptions.
 */
package com.pelravo.identitymimic.packet.handlers;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.WrappedGameProfile;
import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.disguise.DisguiseManager;
import com.pelravo.identitymimic.disguise.DisguiseSession;
import com.pelravo.identitymimic.identity.Identity;
import com.pelravo.identitymimic.identity.IdentitySkin;
import com.pelravo.identitymimic.packet.cache.SkinCache;
import com.pelravo.identitymimic.util.PingUtil;
import com.google.common.collect.Multimap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Instances hold only their collaborators and the registered listener. The reflection handles are
 * static, so they are resolved once per class load and shared by every instance.
 */
public class PlayerInfoPacketHandler {

    private final IdentityMimic plugin;
    private final DisguiseManager disguiseManager;
    private final SkinCache skinCache;
    /**
     * Fetched once in the constructor and used for both listening and sending.
     */
    private final ProtocolManager protocolManager;

    /**
     * Null while no listener is registered, and reset to null by unregister, so both methods can
     * be called more than once.
     */
    private PacketAdapter infoListener;

    // Reflection caches
    private static Class<?> entryClass;
    /**
     * The first declared constructor whose first two parameters are UUID and GameProfile. Other
     * parameters are matched by their type when an entry is rebuilt.
     */
    private static Constructor<?> entryConstructor;
    /**
     * Each field is found by its type alone. If two fields share a type, the one seen last in
     * getDeclaredFields order overwrites the earlier one.
     */
    private static Field entryProfileIdField;
    private static Field entryProfileField;
    /**
     * Any boolean field of the entry is taken as the listed flag.
     */
    private static Field entryListedField;
    /**
     * Any int field of the entry is taken as the latency.
     */
    private static Field entryLatencyField;
    private static Field entryGameModeField;
    private static Field entryDisplayNameField;
    /**
     * The entry field whose type name ends in RemoteChatSession$Data. It is copied as-is into
     * rebuilt entries.
     */
    private static Field entryChatSessionField;

    /**
     * The packet's List field holds the entries and its EnumSet field holds the actions. Both are
     * matched by declared type, not by name.
     */
    private static Field nmsEntriesField;
    private static Field nmsActionsField;

    /**
     * Static Component.literal(String), invoked with a null target to turn a plain name into a
     * display-name component.
     */
    private static Method componentLiteralMethod;

    private static Class<?> gameProfileClass;
    private static Constructor<?> gameProfileConstructor;
    /**
     * Returns the profile's live property multimap, so code here edits a profile by mutating that
     * map.
     */
    private static Method gameProfileGetPropertiesMethod;

    private static Class<?> propertyClass;
    /**
     * Takes (name, value, signature), as used for the "textures" property.
     */
    private static Constructor<?> propertyConstructor;

    static {
        // A single try covers every lookup, so one failure leaves all later handles null. Catching
        // Throwable keeps the class loadable instead of failing its initialization.
        try {
            // 1. Entry Class
            entryClass = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket$Entry");

            // 2. GameProfile Class
            gameProfileClass = Class.forName("com.mojang.authlib.GameProfile");
            // Profiles are built from a UUID and a name only; their properties are added
            // afterwards through getProperties.
            gameProfileConstructor = gameProfileClass.getConstructor(UUID.class, String.class);
            gameProfileGetPropertiesMethod = gameProfileClass.getMethod("getProperties");

            // 3. Property Class
            propertyClass = Class.forName("com.mojang.authlib.properties.Property");
            propertyConstructor = propertyClass.getConstructor(String.class, String.class, String.class);

            // Introspect Entry fields to find the fields of each type
            for (Field f : entryClass.getDeclaredFields()) {
                // Access is opened before the type test, so every field the loop keeps can be read
                // and written.
                f.setAccessible(true);
                String typeName = f.getType().getName();

                // The entry's profile id is its only UUID field.
                if (f.getType().equals(UUID.class)) {
                    entryProfileIdField = f;
                } else if (f.getType().equals(gameProfileClass)) {
                    entryProfileField = f;
                } else if (f.getType().equals(boolean.class) || f.getType().equals(Boolean.class)) {
                    entryListedField = f;
                } else if (f.getType().equals(int.class) || f.getType().equals(Integer.class)) {
                    entryLatencyField = f;  // latency (int)
                } else if (typeName.endsWith("GameType") || typeName.endsWith("GameMode")) {
                    entryGameModeField = f;
                } else if (typeName.endsWith("Component")) {
                    // This is the display name (e.g. net.minecraft.network.chat.Component)
                    entryDisplayNameField = f;
                } else if (typeName.endsWith("RemoteChatSession$Data") || typeName.endsWith("RemoteChatSession.Data")) {
                    entryChatSessionField = f;
                }
            }

            // Introspect Entry constructor to match parameters
            for (Constructor<?> c : entryClass.getDeclaredConstructors()) {
                Class<?>[] params = c.getParameterTypes();
                // Requiring at least two parameters keeps the params[1] lookup inside the array.
                if (params.length >= 2 && params[0].equals(UUID.class) && params[1].equals(gameProfileClass)) {
                    entryConstructor = c;
                    entryConstructor.setAccessible(true);
                    break;
                }
            }

            // The exception goes straight to the catch below, which logs it; handles assigned
            // before this point remain set.
            if (entryConstructor == null) {
                throw new IllegalStateException("Could not find Entry constructor starting with (UUID, GameProfile)");
            }

            // 4. Packet class and fields
            Class<?> packetClass = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket");
            // The packet class is only scanned for fields and is not kept.
            for (Field f : packetClass.getDeclaredFields()) {
                f.setAccessible(true);
                if (f.getType().equals(List.class)) {
                    // Holds the entries list that the listener reads and replaces.
                    nmsEntriesField = f;
                } else if (f.getType().equals(EnumSet.class)) {
                    // Holds the action set that the listener reads to decide whether display names
                    // are rewritten.
                    nmsActionsField = f;
                }
            }

            // 5. Component class
            Class<?> componentClass = Class.forName("net.minecraft.network.chat.Component");
            // Resolved last, so it stays null when any earlier step fails.
            componentLiteralMethod = componentClass.getMethod("literal", String.class);

        } catch (Throwable t) {
            // Logged whatever the debug setting, since every later packet edit depends on these
            // handles.
            Bukkit.getLogger().severe("[IdentityMimic] Failed to initialize NMS reflection for PlayerInfoPacketHandler: " + t.getMessage());
            t.printStackTrace();
        }
    }

    /**
     * Nothing is registered here; register must be called before packets are rewritten.
     */
    public PlayerInfoPacketHandler(IdentityMimic plugin, DisguiseManager disguiseManager, SkinCache skinCache) {
        this.plugin = plugin;
        this.disguiseManager = disguiseManager;
        this.skinCache = skinCache;
        this.protocolManager = ProtocolLibrary.getProtocolManager();
    }

    /**
     * Listens to both PLAYER_INFO and the update type at HIGH priority. When the update constant
     * is missing, both arguments are the same PLAYER_INFO type.
     */
    public void register() {
        infoListener = new PacketAdapter(plugin, ListenerPriority.HIGH,
                PacketType.Play.Server.PLAYER_INFO, getPlayerInfoUpdateType()) {
            @Override
            public void onPacketSending(PacketEvent event) {
                handlePlayerInfoPacket(event);
            }
        };
        protocolManager.addPacketListener(infoListener);
        if (plugin.getConfigManager().isDebugMode()) {
            plugin.getLogger().info("[PACKET] PlayerInfoPacketHandler registered");
        }
    }

    /**
     * The constant is read reflectively, so ProtocolLib builds that lack PLAYER_INFO_UPDATE fall
     * back to PLAYER_INFO instead of failing.
     */
    private PacketType getPlayerInfoUpdateType() {
        try {
            return (PacketType) PacketType.Play.Server.class.getField("PLAYER_INFO_UPDATE").get(null);
        } catch (Exception e) {
            return PacketType.Play.Server.PLAYER_INFO;
        }
    }

    /**
     * Safe to call without a prior register, because the null check skips removal.
     */
    public void unregister() {
        if (infoListener != null) {
            protocolManager.removePacketListener(infoListener);
            infoListener = null;
        }
    }

    /**
     * Replaces, for this receiver only, every entry of a disguised player whose identity resolves,
     * and passes all other entries through unchanged.
     */
    private void handlePlayerInfoPacket(PacketEvent event) {
        // A packet that was already cancelled is left alone.
        if (event.isCancelled()) return;
        boolean debug = plugin.getConfigManager().isDebugMode();
        // Skips all reflection when no disguise is active.
        if (!disguiseManager.hasActiveDisguises()) return;

        Player receiver = event.getPlayer();
        PacketContainer packet = event.getPacket();
        Object nmsPacket = packet.getHandle();

        try {
            // Guard: only continue if we were able to initialize the required fields
            if (nmsEntriesField == null || entryProfileIdField == null || entryProfileField == null || entryConstructor == null || gameProfileClass == null || gameProfileConstructor == null) {
                // Without these handles no entry can be read or rebuilt, so the packet goes out
                // untouched.
                return;
            }

            @SuppressWarnings("unchecked")
            List<Object> originalEntries = (List<Object>) nmsEntriesField.get(nmsPacket);
            // A packet with no entries needs no rewrite.
            if (originalEntries == null || originalEntries.isEmpty()) return;

            // Actions are matched by their toString name rather than an enum constant, so no
            // compile-time reference to the server's action enum is needed.
            EnumSet<?> actions = (EnumSet<?>) nmsActionsField.get(nmsPacket);
            boolean isAddPlayer = false;
            boolean isUpdateDisplayName = false;

            if (actions != null) {
                for (Object action : actions) {
                    String actionName = action.toString();
                    if (actionName.equals("ADD_PLAYER")) isAddPlayer = true;
                    else if (actionName.equals("UPDATE_DISPLAY_NAME")) isUpdateDisplayName = true;
                }
            }

            // Built in the same order as the original list, so positions line up with the packet's
            // entries.
            List<Object> newEntries = new ArrayList<>();
            boolean modified = false;

            for (Object entry : originalEntries) {
                // A null entry is kept in its slot.
                if (entry == null) {
                    newEntries.add(null);
                    continue;
                }

                UUID profileId = (UUID) entryProfileIdField.get(entry);
                // A player's own entry is never spoofed for themselves, so receivers always see
                // their real info for their own id.
                if (profileId != null && disguiseManager.isDisguised(profileId) && !profileId.equals(receiver.getUniqueId())) {
                    Optional<DisguiseSession> sessionOpt = disguiseManager.getSession(profileId);
                    if (sessionOpt.isPresent()) {
                        DisguiseSession session = sessionOpt.get();
                        // The identity can differ per viewer, which is why the rewrite happens per
                        // send event and not once per packet.
                        UUID effectiveIdentityUUID = session.getEffectiveIdentityForViewer(receiver.getUniqueId());

                        // When the identity cannot be found, control falls through and the
                        // original entry is kept.
                        Optional<Identity> identityOpt = plugin.getIdentityManager().getIdentity(effectiveIdentityUUID);
                        if (identityOpt.isPresent()) {
                            Identity identity = identityOpt.get();

                            Object originalProfile = entryProfileField.get(entry);
                            // Null when the entry had no profile. It is the original profile when
                            // building the copy fails.
                            Object spoofedProfile = createSpoofedNmsProfile(originalProfile, identity);

                            // Retrieve or populate component
                            Object displayNameObj = entryDisplayNameField != null ? entryDisplayNameField.get(entry) : null;
                            if (isAddPlayer || isUpdateDisplayName) {
                                displayNameObj = componentLiteralMethod.invoke(null, identity.getOriginalPlayerName());
                            }

                            // Construct new Entry using reflection, filling each parameter by its type
                            Class<?>[] ctorParams = entryConstructor.getParameterTypes();
                            Object[] ctorArgs = new Object[ctorParams.length];
                            for (int i = 0; i < ctorParams.length; i++) {
                                if (ctorParams[i].equals(UUID.class)) {
                                    ctorArgs[i] = profileId;
                                } else if (ctorParams[i].equals(gameProfileClass)) {
                                    ctorArgs[i] = spoofedProfile;
                                } else if (ctorParams[i].equals(boolean.class) || ctorParams[i].equals(Boolean.class)) {
                                    ctorArgs[i] = entryListedField != null ? entryListedField.get(entry) : true;
                                } else if (ctorParams[i].equals(int.class) || ctorParams[i].equals(Integer.class)) {
                                    ctorArgs[i] = entryLatencyField != null ? entryLatencyField.get(entry) : 0;
                                } else if (ctorParams[i].getName().endsWith("GameType") || ctorParams[i].getName().endsWith("GameMode")) {
                                    ctorArgs[i] = entryGameModeField != null ? entryGameModeField.get(entry) : null;
                                } else if (ctorParams[i].getName().endsWith("Component")) {
                                    ctorArgs[i] = displayNameObj;
                                } else {
                                    // Any other parameter gets the original chat session or null
                                    try {
                                        // Any type not matched above gets the chat session, so an
                                        // entry constructor with an extra parameter type would
                                        // receive it there.
                                        ctorArgs[i] = entryChatSessionField != null ? entryChatSessionField.get(entry) : null;
                                    } catch (Throwable ignored) {
                                        ctorArgs[i] = null;
                                    }
                                }
                            }

                            // A new entry object is created rather than editing the original,
                            // because the original entry belongs to the shared packet.
                            newEntries.add(entryConstructor.newInstance(ctorArgs));
                            modified = true;

                            if (debug) {
                                plugin.getLogger().info("[DEBUG-PACKET-LISTENER] Intercepted/Spoofed PLAYER_INFO for "
                                        + profileId + " -> " + identity.getOriginalPlayerName()
                                        + " to receiver " + receiver.getName());
                            }
                            // Skips the add below so the real entry is not kept next to the
                            // spoofed one.
                            continue;
                        }
                    }
                }
                // Entries that are not rewritten are added as the same objects.
                newEntries.add(entry);
            }

            if (modified) {
                // The list is written back only if at least one entry changed. This happens after
                // the loop, so an exception anywhere in the loop leaves the packet's original list
                // in place. The server hands one packet to every viewer, so the entries spoofed for
                // this receiver go into a copy.
                PacketContainer copy = packet.shallowClone();
                // A fresh ArrayList is written, so the copy's list is independent of newEntries.
                nmsEntriesField.set(copy.getHandle(), new ArrayList<>(newEntries));
                event.setPacket(copy);
            }

        } catch (Throwable e) {
            if (debug) {
                plugin.getLogger().warning("[PACKET] Error modifying PLAYER_INFO: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a profile that keeps the original UUID and all non-texture properties, but takes the
     * identity's name and skin. A null input returns null, and any failure returns the original
     * profile.
     */
    private Object createSpoofedNmsProfile(Object original, Identity identity) {
        if (original == null) return null;
        try {
            // getId is looked up on the runtime class, so the original is never cast to the
            // profile class.
            UUID originalId = (UUID) original.getClass().getMethod("getId").invoke(original);
            Object spoofed = gameProfileConstructor.newInstance(originalId, identity.getOriginalPlayerName());

            @SuppressWarnings("unchecked")
            Multimap<String, Object> properties = (Multimap<String, Object>) gameProfileGetPropertiesMethod.invoke(spoofed);

            // Copy original properties
            @SuppressWarnings("unchecked")
            Multimap<String, Object> originalProperties = (Multimap<String, Object>) gameProfileGetPropertiesMethod.invoke(original);
            if (originalProperties != null) {
                // Copies every property first so that non-texture properties survive; only
                // textures are replaced below.
                properties.putAll(originalProperties);
            }

            // Replace textures with the identity's skin
            properties.removeAll("textures");

            // Looked up by the identity's name, with the identity's stored skin also passed to the
            // cache.
            IdentitySkin skin = skinCache.getOrFetch(identity.getOriginalPlayerName(), identity.getSkin());
            // A null skin, a null value, or the value "default-value" all count as no skin, and
            // nothing is added.
            if (skin != null && skin.getSkinValue() != null && !skin.getSkinValue().equals("default-value")) {
                Object skinProp = propertyConstructor.newInstance("textures", skin.getSkinValue(), skin.getSkinSignature());
                properties.put("textures", skinProp);
            }

            return spoofed;
        } catch (Throwable t) {
            plugin.getLogger().severe("[PACKET] Error creating spoofed NMS profile: " + t.getMessage());
            return original;
        }
    }

    /**
     * Makes the viewer drop the player's entry and then re-add it with the identity's name,
     * profile and display name. The remove goes first so the add is treated as a new entry rather
     * than an update of the old one.
     */
    public void sendSpoofedPlayerInfo(Player viewer, Player disguisedPlayer, Identity identity, IdentitySkin skin) {
        try {
            // 1. Remove real player entry first
            PacketContainer removePacket = protocolManager.createPacket(PacketType.Play.Server.PLAYER_INFO_REMOVE);
            // Slot 0 of the UUID lists holds the ids to remove; only the disguised player is
            // named.
            removePacket.getUUIDLists().write(0, List.of(disguisedPlayer.getUniqueId()));
            // Sent through the normal send path, so any listener registered for this packet type
            // sees it.
            protocolManager.sendServerPacket(viewer, removePacket);

            // 2. Add spoofed player entry
            PacketContainer addPacket = protocolManager.createPacket(getPlayerInfoUpdateType());

            // Actions
            try {
                // The five actions make the client apply the entry's listed flag, latency, game
                // mode and display name together with the new profile.
                setPlayerInfoActions(addPacket, EnumSet.of(
                        EnumWrappers.PlayerInfoAction.ADD_PLAYER,
                        EnumWrappers.PlayerInfoAction.UPDATE_LISTED,
                        EnumWrappers.PlayerInfoAction.UPDATE_LATENCY,
                        EnumWrappers.PlayerInfoAction.UPDATE_GAME_MODE,
                        EnumWrappers.PlayerInfoAction.UPDATE_DISPLAY_NAME
                ));
            } catch (Exception e) {
                addPacket = protocolManager.createPacket(PacketType.Play.Server.PLAYER_INFO);
                setPlayerInfoActions(addPacket, EnumSet.of(EnumWrappers.PlayerInfoAction.ADD_PLAYER));
            }

            // Entry
            Object originalProfile = WrappedGameProfile.fromPlayer(disguisedPlayer).getHandle();
            Object spoofedProfile = createSpoofedNmsProfile(originalProfile, identity);
            // The real latency is kept, so only identity details differ from the true entry.
            int playerPing = PingUtil.getPing(disguisedPlayer);

            @SuppressWarnings({"unchecked", "rawtypes"})
            Object gameModeObj = Enum.valueOf((Class) entryGameModeField.getType(), disguisedPlayer.getGameMode().name());
            Object displayNameObj = componentLiteralMethod.invoke(null, identity.getOriginalPlayerName());

            // Arguments are positional and assume the order seen in the comments; a constructor
            // with different parameters makes newInstance throw, caught below.
            Object nmsEntry = entryConstructor.newInstance(
                    disguisedPlayer.getUniqueId(), // profileId
                    spoofedProfile,                // profile
                    true,                          // listed
                    playerPing,                    // latency
                    gameModeObj,                   // gameMode
                    displayNameObj,                // displayName
                    null                           // chatSession
            );

            // The packet's entry list is replaced with a one-element immutable list.
            nmsEntriesField.set(addPacket.getHandle(), List.of(nmsEntry));
            // Sent with listeners enabled, so if this handler is registered its own listener also
            // processes the packet for this viewer.
            protocolManager.sendServerPacket(viewer, addPacket);
        } catch (Exception e) {
            // Failures are silent unless debug mode is on.
            if (plugin.getConfigManager().isDebugMode()) {
                plugin.getLogger().warning("[PACKET] Error sending spoofed PLAYER_INFO: " + e.getMessage());
            }
        }
    }

    /**
     * Reverses sendSpoofedPlayerInfo for one viewer. The session may be null, in which case the
     * player's current server profile is used.
     */
    public void sendOriginalPlayerInfo(Player viewer, Player realPlayer, DisguiseSession session) {
        try {
            // 1. Remove current player info entry from viewer's client
            PacketContainer removePacket = protocolManager.createPacket(PacketType.Play.Server.PLAYER_INFO_REMOVE);
            // The same remove-then-add order as the spoofed send, so the client builds the entry
            // afresh.
            removePacket.getUUIDLists().write(0, List.of(realPlayer.getUniqueId()));
            protocolManager.sendServerPacket(viewer, removePacket);

            // 2. Add original player info entry back to viewer's client
            PacketContainer addPacket = protocolManager.createPacket(getPlayerInfoUpdateType());

            try {
                // The same five actions as the spoofed send, so every field of the restored entry
                // is applied.
                setPlayerInfoActions(addPacket, EnumSet.of(
                        EnumWrappers.PlayerInfoAction.ADD_PLAYER,
                        EnumWrappers.PlayerInfoAction.UPDATE_LISTED,
                        EnumWrappers.PlayerInfoAction.UPDATE_LATENCY,
                        EnumWrappers.PlayerInfoAction.UPDATE_GAME_MODE,
                        EnumWrappers.PlayerInfoAction.UPDATE_DISPLAY_NAME
                ));
            } catch (Exception e) {
                addPacket = protocolManager.createPacket(PacketType.Play.Server.PLAYER_INFO);
                setPlayerInfoActions(addPacket, EnumSet.of(EnumWrappers.PlayerInfoAction.ADD_PLAYER));
            }

            // Original GameProfile. While the disguise is on, the player's name and profile are the
            // identity's, so with a session the real name and skin come from it.
            String realName = session != null ? session.getOriginalPlayerName() : realPlayer.getName();
            Object originalProfile;
            // With a session, a fresh profile is built that holds only the stored original textures,
            // if any. Otherwise the player's current server-side profile is sent as is.
            if (session != null) {
                // Re-build original profile with textures
                originalProfile = gameProfileConstructor.newInstance(realPlayer.getUniqueId(), realName);
                @SuppressWarnings("unchecked")
                Multimap<String, Object> properties = (Multimap<String, Object>) gameProfileGetPropertiesMethod.invoke(originalProfile);
                // A null or empty stored skin value leaves the rebuilt profile without textures.
                if (session.getOriginalSkinValue() != null && !session.getOriginalSkinValue().isEmpty()) {
                    Object skinProp = propertyConstructor.newInstance("textures", session.getOriginalSkinValue(), session.getOriginalSkinSignature());
                    properties.put("textures", skinProp);
                }
            } else {
                originalProfile = WrappedGameProfile.fromPlayer(realPlayer).getHandle();
            }

            // Latency and game mode are read live, just as in the spoofed send.
            int playerPing = PingUtil.getPing(realPlayer);
            @SuppressWarnings({"unchecked", "rawtypes"})
            Object gameModeObj = Enum.valueOf((Class) entryGameModeField.getType(), realPlayer.getGameMode().name());
            // The display name shows the real name recovered from the session, or the player's
            // current name when there is no session.
            Object displayNameObj = componentLiteralMethod.invoke(null, realName);

            Object nmsEntry = entryConstructor.newInstance(
                    realPlayer.getUniqueId(), // profileId
                    originalProfile,          // profile
                    true,                     // listed
                    playerPing,               // latency
                    gameModeObj,              // gameMode
                    displayNameObj,           // displayName
                    null                      // chatSession
            );

            // Replaces the new packet's entries with just the restored entry.
            nmsEntriesField.set(addPacket.getHandle(), List.of(nmsEntry));
            // Sent past the packet listeners, whose PLAYER_INFO rewrite would spoof the real entry
            // again while the player is still disguised.
            protocolManager.sendServerPacket(viewer, addPacket, false);
        } catch (Exception e) {
            // Failures are logged only in debug mode and are otherwise ignored.
            if (plugin.getConfigManager().isDebugMode()) {
                plugin.getLogger().warning("[PACKET] Error sending original PLAYER_INFO: " + e.getMessage());
            }
        }
    }

    /**
     * Only sends the real entry to the viewer. Nothing here re-sends the spoofed one. A missing
     * session becomes null, which makes sendOriginalPlayerInfo use the player's current profile.
     */
    public void sendGlitchSkinFlicker(Player viewer, Player disguisedPlayer) {
        try {
            // Briefly show the player's real profile to the viewer
            sendOriginalPlayerInfo(viewer, disguisedPlayer, disguiseManager.getSession(disguisedPlayer.getUniqueId()).orElse(null));
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Sets the PLAYER_INFO actions by writing the given set. Failures are swallowed.
     */
    private void setPlayerInfoActions(PacketContainer packet, EnumSet<EnumWrappers.PlayerInfoAction> actionsToSet) {
        // read would return a converted copy of the packet's action set, so the set is written.
        try {
            // Slot 0 is the packet's action set. When the write fails, the packet keeps whatever
            // actions it already had.
            packet.getPlayerInfoActions().write(0, actionsToSet);
        } catch (Exception ignored) {
        }
    }
}
