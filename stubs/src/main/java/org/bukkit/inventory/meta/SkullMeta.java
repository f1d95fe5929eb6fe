package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

import com.destroystokyo.paper.profile.PlayerProfile;

/** Stand-in for Paper's org.bukkit.inventory.meta.SkullMeta: the head's owner profile. */
public interface SkullMeta extends ItemMeta {

    boolean setOwningPlayer(OfflinePlayer owner);

    void setPlayerProfile(PlayerProfile profile);

    @Override
    SkullMeta clone();
}
