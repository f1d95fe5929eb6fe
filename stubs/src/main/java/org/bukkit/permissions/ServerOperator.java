package org.bukkit.permissions;

/** Stand-in for Bukkit's org.bukkit.permissions.ServerOperator. */
public interface ServerOperator {

    boolean isOp();
}
