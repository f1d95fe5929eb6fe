package org.bukkit.attribute;

/** Stand-in for Bukkit's org.bukkit.attribute.Attributable. */
public interface Attributable {

    /** The instance, or null when the holder has no such attribute. */
    AttributeInstance getAttribute(Attribute attribute);
}
