package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Bukkit's org.bukkit.command.Command: name, aliases, description, usage and permission. */
public abstract class Command {

    private final String name;
    private String label;
    private List<String> aliases;
    private String description;
    private String usageMessage;
    private String permission;

    protected Command(String name) {
        this(name, "", "/" + name, new ArrayList<>());
    }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /** True when the sender has this command's permission (or it has none); false otherwise. */
    public boolean testPermissionSilent(CommandSender target) {
        // Bukkit splits the permission on ';' and passes if the sender has any one of the parts;
        // this stub tests the whole string as a single permission.
        return permission == null || permission.isEmpty() || target.hasPermission(permission);
    }

    @Override
    public String toString() {
        return getClass().getName() + "(" + name + ")";
    }
}
