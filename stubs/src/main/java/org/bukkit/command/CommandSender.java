package org.bukkit.command;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

import net.kyori.adventure.audience.Audience;

/** Stand-in for Paper's org.bukkit.command.CommandSender: an Adventure audience with permissions. */
public interface CommandSender extends Audience, Permissible {

    void sendMessage(String message);

    default void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    Server getServer();

    String getName();
}
