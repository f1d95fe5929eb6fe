package org.bukkit.plugin;

/** Stand-in for Bukkit's org.bukkit.plugin.PluginBase: plug-ins are equal by name. */
public abstract class PluginBase implements Plugin {

    @Override
    public final int hashCode() {
        return getName().hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        return this == obj || obj instanceof Plugin p && getName().equals(p.getName());
    }

    @Override
    public final String getName() {
        return getDescription().getName();
    }
}
