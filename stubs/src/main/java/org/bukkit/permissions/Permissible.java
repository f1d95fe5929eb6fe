package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's org.bukkit.permissions.Permissible: only the members IdentityMimic calls. */
public interface Permissible extends ServerOperator {

    boolean hasPermission(String name);

    PermissionAttachment addAttachment(Plugin plugin);

    void removeAttachment(PermissionAttachment attachment);
}
