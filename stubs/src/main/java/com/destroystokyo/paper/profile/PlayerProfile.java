package com.destroystokyo.paper.profile;

import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Paper's com.destroystokyo.paper.profile.PlayerProfile: name, id and properties (textures).
 * Implemented by the stand-in server; made through Bukkit.createProfile.
 */
public interface PlayerProfile extends Cloneable {

    String getName();

    UUID getId();

    /** The properties (mutable: add and clear change the profile). */
    Set<ProfileProperty> getProperties();

    /** Sets a property, replacing one of the same name. */
    void setProperty(ProfileProperty property);

    boolean complete(boolean textures);

    PlayerProfile clone();
}
