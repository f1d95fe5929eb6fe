package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

/** Stand-in for Bukkit's org.bukkit.entity.Entity: only the members IdentityMimic calls. */
public interface Entity extends CommandSender, PersistentDataHolder {

    Location getLocation();

    World getWorld();

    UUID getUniqueId();

    int getEntityId();

    Vector getVelocity();

    void setVelocity(Vector velocity);

    boolean teleport(Location location);

    boolean isValid();

    boolean isDead();
}
