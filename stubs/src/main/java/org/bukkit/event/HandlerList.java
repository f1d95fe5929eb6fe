package org.bukkit.event;

/**
 * Stand-in for Bukkit's org.bukkit.event.HandlerList. Every event class has one (static getHandlerList()),
 * as Bukkit requires; the stand-in plugin manager keeps the registered handlers itself.
 */
public class HandlerList {
}
