package com.comphenix.protocol.wrappers;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.google.common.collect.ForwardingMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Stand-in for ProtocolLib's WrappedGameProfile: wraps an authlib GameProfile. Its properties are
 * a live view: put and removeAll change the wrapped profile.
 */
public class WrappedGameProfile extends AbstractWrapper {

    public WrappedGameProfile(UUID uuid, String name) {
        super(new GameProfile(uuid, name));
    }

    private WrappedGameProfile(GameProfile handle) {
        super(handle);
    }

    public static WrappedGameProfile fromHandle(Object handle) {
        return new WrappedGameProfile((GameProfile) handle);
    }

    /** The player's current profile (Paper's PlayerProfile: id, name, properties). */
    public static WrappedGameProfile fromPlayer(Player player) {
        // Copies Paper's profile into a new GameProfile, so later property changes do not reach
        // the player, unlike ProtocolLib, which wraps the player's own GameProfile.
        PlayerProfile paper = player.getPlayerProfile();
        GameProfile profile = new GameProfile(paper.getId(), paper.getName());
        for (ProfileProperty property : paper.getProperties()) {
            profile.getProperties().put(property.getName(),
                    new Property(property.getName(), property.getValue(), property.getSignature()));
        }
        return new WrappedGameProfile(profile);
    }

    public UUID getUUID() {
        return ((GameProfile) handle).getId();
    }

    public String getName() {
        return ((GameProfile) handle).getName();
    }

    public Multimap<String, WrappedSignedProperty> getProperties() {
        Multimap<String, Property> properties = ((GameProfile) handle).getProperties();
        Multimap<String, WrappedSignedProperty> view =
                Multimaps.transformValues(properties, WrappedSignedProperty::fromHandle);
        return new ForwardingMultimap<>() {
            @Override
            protected Multimap<String, WrappedSignedProperty> delegate() {
                return view;
            }

            @Override
            public boolean put(String key, WrappedSignedProperty value) {
                return properties.put(key, (Property) value.getHandle());
            }

            @Override
            public Collection<WrappedSignedProperty> removeAll(Object key) {
                Collection<WrappedSignedProperty> removed = view.get((String) key).stream().toList();
                properties.removeAll(key);
                return removed;
            }
        };
    }
}
