package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Bukkit's org.bukkit.permissions.Permission: a plugin.yml permission (default and children). */
public class Permission {

    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final String description;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children;

    /**
     * Bukkit's constructor ends by recalculating every permissible subscribed to this permission;
     * this stub only stores the values.
     */
    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
        this.children = children == null ? new LinkedHashMap<>() : new LinkedHashMap<>(children);
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    public Map<String, Boolean> getChildren() {
        return children;
    }
}
