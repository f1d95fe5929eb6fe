/*
 * Reads numbers, strings and string lists from a configuration section. Whenever a value is out of
 * range, missing or malformed, it returns the caller's default, or an empty list, and logs the
 * rejection as a warning through the plugin logger.
 */
package com.pelravo.identitymimic.util;

import com.pelravo.identitymimic.IdentityMimic;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Utility to validate configuration values.
 */
public class ConfigValidator {

    public static int validateInt(IdentityMimic plugin, ConfigurationSection section, String key, int defaultValue, int min, int max) {
        // An absent numeric key falls back silently, unlike validateString, which warns when its
        // key is missing.
        if (!section.contains(key)) {
            return defaultValue;
        }

        int val = section.getInt(key, defaultValue);
        // Bounds are inclusive: with min 1 and max 10, a value of 10 is kept while 0 logs a
        // warning and returns the default, which itself is never range-checked.
        if (val < min || val > max) {
            plugin.getLogger().warning(String.format(
                "Config error in %s: %s (%d) must be between %d and %d. Using %d.",
                section.getName(), key, val, min, max, defaultValue
            ));
            return defaultValue;
        }
        return val;
    }

    public static double validateDouble(IdentityMimic plugin, ConfigurationSection section, String key, double defaultValue, double min, double max) {
        if (!section.contains(key)) {
            return defaultValue;
        }

        double val = section.getDouble(key, defaultValue);
        if (val < min || val > max) {
            plugin.getLogger().warning(String.format(
                "Config error in %s: %s (%.2f) must be between %.2f and %.2f. Using %.2f.",
                section.getName(), key, val, min, max, defaultValue
            ));
            return defaultValue;
        }
        return val;
    }

    public static String validateString(IdentityMimic plugin, ConfigurationSection section, String key, String defaultValue) {
        String val = section.getString(key);
        // An empty string is treated like a missing key.
        if (val == null || val.isEmpty()) {
            plugin.getLogger().warning(String.format(
                "Config error in %s: %s is missing or empty. Using '%s'.",
                section.getName(), key, defaultValue
            ));
            return defaultValue;
        }
        return val;
    }

    public static List<String> validateStringList(IdentityMimic plugin, ConfigurationSection section, String key) {
        if (!section.isList(key)) {
            plugin.getLogger().warning(String.format(
                "Config error in %s: %s must be a list.",
                section.getName(), key
            ));
            // List.of() is immutable, so callers must copy it before adding entries.
            return List.of();
        }
        return section.getStringList(key);
    }
}
