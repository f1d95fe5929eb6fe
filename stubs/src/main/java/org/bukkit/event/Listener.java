package org.bukkit.event;

/** Stand-in for Bukkit's org.bukkit.event.Listener: marker for classes with @EventHandler methods. */
public interface Listener {
}
