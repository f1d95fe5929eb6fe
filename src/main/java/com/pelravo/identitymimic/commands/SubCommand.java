package com.pelravo.identitymimic.commands;

import java.util.List;

import org.bukkit.entity.Player;

/**
 * Base interface for all subcommands
 */
public interface SubCommand {

    /**
     * Execute the subcommand
     * 
     * @param player The player executing the command
     * @param args   Command arguments (excluding subcommand name)
     * @return True if command was executed successfully
     */
    boolean execute(Player player, String[] args);

    /**
     * Provide tab completions for the subcommand
     * 
     * @param player      The player requesting completions
     * @param args        Current arguments
     * @return List of possible completions
     */
    List<String> tabComplete(Player player, String[] args);

    /**
     * Get the required permission for this command
     * 
     * @return Permission string
     */
    String getPermission();

    /**
     * Get the description of this command
     * 
     * @return Description string
     */
    String getDescription();

    /**
     * Get the usage message for this command
     * 
     * @return Usage string
     */
    String getUsage();
}
