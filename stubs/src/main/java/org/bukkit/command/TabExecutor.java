package org.bukkit.command;

/** Stand-in for Bukkit's org.bukkit.command.TabExecutor. */
public interface TabExecutor extends TabCompleter, CommandExecutor {
}
