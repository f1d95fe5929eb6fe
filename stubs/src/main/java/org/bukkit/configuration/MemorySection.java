package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Bukkit's org.bukkit.configuration.MemorySection: a section kept in memory. Missing values
 * fall back to the root's defaults, as in Bukkit; typed getters without a default use the default
 * section's value or the type's zero value. getKeys/getValues list only what is set (Bukkit's
 * copyDefaults option, off by default, is not supported).
 */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;
    private final String fullPath;

    /** For the root (a Configuration) only. */
    protected MemorySection() {
        if (!(this instanceof Configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.path = "";
        this.fullPath = "";
        this.parent = null;
        this.root = (Configuration) this;
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.path = path;
        this.parent = parent;
        this.root = parent.getRoot();
        this.fullPath = createPath(parent, path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        mapChildrenKeys(result, this, deep);
        return result;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        mapChildrenValues(result, this, deep);
        return result;
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public String getName() {
        return path;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    @Override
    public void addDefault(String path, Object value) {
        if (this == root) {
            throw new UnsupportedOperationException("Unsupported addDefault(String, Object) implementation");
        }
        root.addDefault(createPath(this, path), value);
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        // A null path fails here with a NullPointerException; Bukkit rejects it first with an
        // IllegalArgumentException.
        if (path.isEmpty()) {
            return this;
        }
        char separator = root.pathSeparator();
        int i1 = -1;
        int i2;
        ConfigurationSection section = this;
        while ((i1 = path.indexOf(separator, i2 = i1 + 1)) != -1) {
            String current = path.substring(i2, i1);
            if (!section.contains(current, true)) {
                return def;
            }
            section = section.getConfigurationSection(current);
            if (section == null) {
                return def;
            }
        }
        String key = path.substring(i2);
        if (section == this) {
            Object result = map.get(key);
            return result == null ? def : result;
        }
        return section.get(key, def);
    }

    @Override
    public void set(String path, Object value) {
        char separator = root.pathSeparator();
        int i1 = -1;
        int i2;
        ConfigurationSection section = this;
        while ((i1 = path.indexOf(separator, i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            ConfigurationSection subSection = section.getConfigurationSection(node);
            if (subSection == null) {
                if (value == null) {
                    return;
                }
                section = section.createSection(node);
            } else {
                section = subSection;
            }
        }
        String key = path.substring(i2);
        if (section == this) {
            if (value == null) {
                map.remove(key);
            } else if (value instanceof Map<?, ?> m) {
                createSection(key, m);
            } else {
                map.put(key, value);
            }
        } else {
            section.set(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        char separator = root.pathSeparator();
        int i1 = -1;
        int i2;
        ConfigurationSection section = this;
        while ((i1 = path.indexOf(separator, i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            ConfigurationSection subSection = section.getConfigurationSection(node);
            section = subSection == null ? section.createSection(node) : subSection;
        }
        String key = path.substring(i2);
        if (section == this) {
            ConfigurationSection result = new MemorySection(this, key);
            map.put(key, result);
            return result;
        }
        return section.createSection(key);
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (entry.getValue() instanceof Map<?, ?> m) {
                section.createSection(entry.getKey().toString(), m);
            } else {
                section.set(entry.getKey().toString(), entry.getValue());
            }
        }
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null && !(val instanceof ConfigurationSection) ? val.toString() : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path, int def) {
        Object val = get(path, def);
        return val instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object val = get(path, def);
        return val instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path, double def) {
        Object val = get(path, def);
        return val instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        Object val = get(path, def);
        return val instanceof Number n ? n.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        Object def = getDefault(path);
        return getList(path, def instanceof List<?> l ? l : null);
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        Object val = get(path, def);
        return val instanceof List<?> l ? l : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /** The list's strings and primitives as text; empty when there is no list. */
    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list != null) {
            for (Object o : list) {
                // This stub keeps any Number, BigInteger and BigDecimal included; Bukkit keeps
                // only strings and the primitive wrappers, such as Integer, Long and Double.
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    result.add(o.toString());
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<?> list = getList(path);
        List<Map<?, ?>> result = new ArrayList<>();
        if (list != null) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    result.add(m);
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) {
            return val instanceof ConfigurationSection s ? s : null;
        }
        val = get(path, getDefault(path));
        return val instanceof ConfigurationSection ? createSection(path) : null;
    }

    protected Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    protected void mapChildrenKeys(Set<String> output, ConfigurationSection section, boolean deep) {
        if (section instanceof MemorySection sec) {
            for (Map.Entry<String, Object> entry : sec.map.entrySet()) {
                output.add(createPath(section, entry.getKey(), this));
                if (deep && entry.getValue() instanceof ConfigurationSection sub) {
                    mapChildrenKeys(output, sub, deep);
                }
            }
        } else {
            for (String key : section.getKeys(deep)) {
                output.add(createPath(section, key, this));
            }
        }
    }

    protected void mapChildrenValues(Map<String, Object> output, ConfigurationSection section, boolean deep) {
        if (section instanceof MemorySection sec) {
            for (Map.Entry<String, Object> entry : sec.map.entrySet()) {
                String childPath = createPath(section, entry.getKey(), this);
                output.remove(childPath);
                output.put(childPath, entry.getValue());
                if (deep && entry.getValue() instanceof ConfigurationSection sub) {
                    mapChildrenValues(output, sub, deep);
                }
            }
        } else {
            for (Map.Entry<String, Object> entry : section.getValues(deep).entrySet()) {
                output.put(createPath(section, entry.getKey(), this), entry.getValue());
            }
        }
    }

    public static String createPath(ConfigurationSection section, String key) {
        return createPath(section, key, section == null ? null : section.getRoot());
    }

    /** The path of key in section, relative to relativeTo (the root when null). */
    public static String createPath(ConfigurationSection section, String key, ConfigurationSection relativeTo) {
        Configuration root = section.getRoot();
        char separator = root.pathSeparator();
        StringBuilder builder = new StringBuilder();
        for (ConfigurationSection parent = section; parent != null && parent != relativeTo;
                parent = parent.getParent()) {
            if (builder.length() > 0) {
                builder.insert(0, separator);
            }
            builder.insert(0, parent.getName());
        }
        if (key != null && !key.isEmpty()) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(key);
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + getCurrentPath() + "', root='"
                + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
