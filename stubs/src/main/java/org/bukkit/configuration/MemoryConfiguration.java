package org.bukkit.configuration;

import java.util.Map;

/** Stand-in for Bukkit's org.bukkit.configuration.MemoryConfiguration: a root section with optional defaults. */
public class MemoryConfiguration extends MemorySection implements Configuration {

    protected Configuration defaults;

    public MemoryConfiguration() {
    }

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new MemoryConfiguration();
        }
        defaults.set(path, value);
    }

    @Override
    public void setDefaults(Configuration newDefaults) {
        this.defaults = newDefaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }

    @Override
    public ConfigurationSection getParent() {
        return null;
    }

    @Override
    public char pathSeparator() {
        // This stub fixes the separator at '.'; Bukkit reads it from options(), where it can be
        // changed.
        return '.';
    }
}
