package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Stand-in for Bukkit's org.bukkit.plugin.PluginDescriptionFile: what plugin.yml says (name, version, main,
 * depend/softdepend, commands with their aliases/permission/usage, permissions with defaults and children).
 */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private String description;
    private List<String> authors = new ArrayList<>();
    private String apiVersion;
    private List<String> depend = new ArrayList<>();
    private List<String> softDepend = new ArrayList<>();
    private Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private List<Permission> permissions = new ArrayList<>();
    private PermissionDefault defaultPerm = PermissionDefault.OP;

    /** A description made in code (the stand-in's ProtocolLib and DiscordSRV plug-ins). */
    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName.replace(' ', '_');
        this.version = pluginVersion;
        this.main = mainClass;
    }

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        this(loadMap(new Yaml(new SafeConstructor(new LoaderOptions())).load(stream)));
    }

    @SuppressWarnings("unchecked")
    private PluginDescriptionFile(Map<?, ?> map) throws InvalidDescriptionException {
        try {
            name = required(map, "name").replace(' ', '_');
            if (!name.matches("^[A-Za-z0-9 _.-]+$")) {
                throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
            }
            version = required(map, "version");
            // This stub accepts any main class. Bukkit rejects a main class in the org.bukkit.
            // namespace with InvalidDescriptionException.
            main = required(map, "main");
            description = map.get("description") == null ? null : map.get("description").toString();
            apiVersion = map.get("api-version") == null ? null : map.get("api-version").toString();
            authors = stringList(map.get("authors"));
            if (map.get("author") != null) {
                authors.add(0, map.get("author").toString());
            }
            depend = stringList(map.get("depend"));
            softDepend = stringList(map.get("softdepend"));
            if (map.get("default-permission") != null) {
                defaultPerm = PermissionDefault.getByName(map.get("default-permission").toString());
            }
            if (map.get("commands") instanceof Map<?, ?> cmds) {
                for (Map.Entry<?, ?> e : cmds.entrySet()) {
                    Map<String, Object> props = new LinkedHashMap<>();
                    if (e.getValue() instanceof Map<?, ?> m) {
                        m.forEach((k, v) -> props.put(k.toString(), v));
                    }
                    commands.put(e.getKey().toString(), props);
                }
            }
            if (map.get("permissions") instanceof Map<?, ?> perms) {
                for (Map.Entry<?, ?> e : perms.entrySet()) {
                    permissions.add(permission(e.getKey().toString(), e.getValue() instanceof Map<?, ?> m ? m
                            : Collections.emptyMap()));
                }
            }
        } catch (ClassCastException e) {
            throw new InvalidDescriptionException(e, "invalid plugin.yml");
        }
    }

    private Permission permission(String permName, Map<?, ?> data) {
        PermissionDefault def = defaultPerm;
        if (data.get("default") != null) {
            PermissionDefault parsed = PermissionDefault.getByName(data.get("default").toString());
            // In this stub, an unknown default value falls back to the file's default-permission.
            // Bukkit throws IllegalArgumentException for it.
            def = parsed == null ? defaultPerm : parsed;
        }
        Map<String, Boolean> children = new LinkedHashMap<>();
        if (data.get("children") instanceof Map<?, ?> c) {
            c.forEach((k, v) -> children.put(k.toString(), Boolean.TRUE.equals(v)));
        } else if (data.get("children") instanceof List<?> l) {
            l.forEach(k -> children.put(k.toString(), true));
        }
        Object desc = data.get("description");
        return new Permission(permName, desc == null ? null : desc.toString(), def, children);
    }

    private static Map<?, ?> loadMap(Object loaded) throws InvalidDescriptionException {
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new InvalidDescriptionException("plugin.yml is not a map");
        }
        return map;
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            throw new InvalidDescriptionException(key + " is not defined");
        }
        return value.toString();
    }

    private static List<String> stringList(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof List<?> l) {
            l.forEach(v -> list.add(v.toString()));
        } else if (value != null) {
            list.add(value.toString());
        }
        return list;
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public List<String> getDepend() {
        return depend;
    }

    /** Each command's properties: description, usage, aliases (String or list), permission, ... */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    /** "name vversion". */
    public String getFullName() {
        return name + " v" + version;
    }
}
