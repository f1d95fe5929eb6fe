package org.bukkit.attribute;

/** Stand-in for Bukkit's org.bukkit.attribute.AttributeInstance: only the members IdentityMimic calls. */
public interface AttributeInstance {

    double getValue();
}
