package standin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/** Stand-in server: the console. What it is sent is printed as a log line ("[log INFO] ..."). */
final class StandinConsole implements ConsoleCommandSender {

    private final StandinServer server;
    private final List<PermissionAttachment> attachments = new ArrayList<>();

    StandinConsole(StandinServer server) {
        this.server = server;
    }

    public void sendMessage(String message) {
        if (message != null) {
            for (String l : message.split("\n", -1)) {
                Output.line("[log INFO] " + l);
            }
        }
    }

    public void sendMessage(Component message) {
        sendMessage(Texts.plain(message));
    }

    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        sendMessage(message);
    }

    public void sendMessage(Component message, ChatType.Bound boundChatType) {
        sendMessage(message);
    }

    public Server getServer() {
        return server;
    }

    public String getName() {
        return "CONSOLE";
    }

    public boolean hasPermission(String name) {
        // True for every name, unlike Bukkit's console, which is denied permissions whose default
        // is false.
        return true;
    }

    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment a = new PermissionAttachment(plugin, this);
        attachments.add(a);
        return a;
    }

    public void removeAttachment(PermissionAttachment attachment) {
        // Silently ignores an unknown attachment, where Bukkit throws IllegalArgumentException.
        attachments.remove(attachment);
    }

    public boolean isOp() {
        return true;
    }
}
