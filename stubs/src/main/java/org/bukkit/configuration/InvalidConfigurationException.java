package org.bukkit.configuration;

/** Stand-in for Bukkit's org.bukkit.configuration.InvalidConfigurationException: unreadable YAML. */
public class InvalidConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Bukkit also has no-argument and message-plus-cause constructors.
     */
    public InvalidConfigurationException(String msg) {
        super(msg);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
