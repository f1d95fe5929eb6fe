package io.papermc.paper.chat;

import org.bukkit.entity.Player;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

/** Stand-in for Paper's io.papermc.paper.chat.ChatRenderer: renders a chat message for one viewer. */
@FunctionalInterface
public interface ChatRenderer {

    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    /**
     * The default renderer: "&lt;display name&gt; message". (Paper renders the translatable chat.type.text; the
     * stand-in builds the same text directly so that it prints without a translator.)
     */
    static ChatRenderer defaultRenderer() {
        return (source, sourceDisplayName, message, viewer) -> Component.text()
                .append(Component.text("<")).append(sourceDisplayName).append(Component.text("> "))
                .append(message).build();
    }
}
