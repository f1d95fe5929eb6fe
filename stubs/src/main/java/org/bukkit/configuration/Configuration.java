package org.bukkit.configuration;

import java.util.Map;

/** Stand-in for Bukkit's org.bukkit.configuration.Configuration: a root section with defaults. */
public interface Configuration extends ConfigurationSection {

    @Override
    void addDefault(String path, Object value);

    void setDefaults(Configuration defaults);

    Configuration getDefaults();

    char pathSeparator();
}
