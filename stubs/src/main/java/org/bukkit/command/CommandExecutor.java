package org.bukkit.command;

/** Stand-in for Bukkit's org.bukkit.command.CommandExecutor. */
@FunctionalInterface
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
