package com.pelravo.identitymimic.commands;

import org.bukkit.command.CommandSender;

/**
 * Interface for sub-commands that support console usage.
 */
public interface ConsoleAwareCommand {

    /**
     * Execute a sub-command from the console.
     * 
     * @param sender The command sender (usually ConsoleCommandSender)
     * @param args   Sub-command arguments
     * @return true if successful
     */
    boolean executeAsConsole(CommandSender sender, String[] args);
}
