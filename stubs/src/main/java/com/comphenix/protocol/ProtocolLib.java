package com.comphenix.protocol;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for ProtocolLib's plug-in class: the "ProtocolLib" plug-in the stand-in server enables. */
public class ProtocolLib extends JavaPlugin {
}
