package org.bukkit;

import java.util.UUID;

import org.bukkit.permissions.ServerOperator;

import com.destroystokyo.paper.profile.PlayerProfile;

/** Stand-in for Bukkit's org.bukkit.OfflinePlayer: only the members IdentityMimic calls. */
public interface OfflinePlayer extends ServerOperator {

    String getName();

    UUID getUniqueId();

    boolean isOnline();

    PlayerProfile getPlayerProfile();
}
