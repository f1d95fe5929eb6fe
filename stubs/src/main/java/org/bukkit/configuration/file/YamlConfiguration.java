package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfiguration: YAML over SnakeYAML. Like Bukkit's
 * (1.18+), comments of the loaded text are kept and written again on save, for the keys that still exist.
 * A Location is written as its serialized map under the type key "==", and such a map is read back as a
 * Location; other serializable types are not supported.
 */
public class YamlConfiguration extends FileConfiguration {

    private static final String END = "";
    private static final String TYPE_KEY = "==";
    private static final String LOCATION_TYPE = "org.bukkit.Location";

    /** Comments by path: block comments above a key, inline comments after its value; END: trailing ones. */
    private final Map<String, List<CommentLine>> blockComments = new HashMap<>();
    private final Map<String, List<CommentLine>> inlineComments = new HashMap<>();

    private static Yaml yaml() {
        DumperOptions dumper = new DumperOptions();
        dumper.setIndent(2);
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setSplitLines(false);
        LoaderOptions loader = new LoaderOptions();
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loader.setCodePointLimit(Integer.MAX_VALUE);
        loader.setProcessComments(true);
        dumper.setProcessComments(true);
        return new Yaml(new SafeConstructor(loader), new Representer(dumper), dumper, loader);
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = toMap(this);
        if (values.isEmpty()) {
            // This stub saves an empty configuration as an empty string, even when trailing
            // comments were loaded; Bukkit still writes its header and footer comments in that
            // case.
            return "";
        }
        Yaml yaml = yaml();
        Node root = yaml.represent(values);
        applyComments(root, "");
        if (blockComments.containsKey(END)) {
            root.setEndComments(blockComments.get(END));
        }
        StringWriter out = new StringWriter();
        yaml.serialize(root, out);
        return out.toString();
    }

    private void applyComments(Node node, String prefix) {
        if (!(node instanceof MappingNode mapping)) {
            return;
        }
        for (NodeTuple tuple : mapping.getValue()) {
            if (tuple.getKeyNode() instanceof ScalarNode key) {
                String path = prefix + key.getValue();
                key.setBlockComments(blockComments.get(path));
                if (tuple.getValueNode() instanceof ScalarNode value) {
                    value.setInLineComments(inlineComments.get(path));
                }
                applyComments(tuple.getValueNode(), path + pathSeparator());
            }
        }
    }

    private void collectComments(Node node, String prefix) {
        if (!(node instanceof MappingNode mapping)) {
            return;
        }
        for (NodeTuple tuple : mapping.getValue()) {
            if (tuple.getKeyNode() instanceof ScalarNode key) {
                String path = prefix + key.getValue();
                if (key.getBlockComments() != null && !key.getBlockComments().isEmpty()) {
                    blockComments.put(path, key.getBlockComments());
                }
                List<CommentLine> inline = tuple.getValueNode().getInLineComments();
                if (inline != null && !inline.isEmpty()) {
                    inlineComments.put(path, inline);
                }
                collectComments(tuple.getValueNode(), path + pathSeparator());
            }
        }
    }

    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            Object value = e.getValue();
            if (value instanceof Location location) {
                Map<String, Object> typed = new LinkedHashMap<>();
                typed.put(TYPE_KEY, LOCATION_TYPE);
                typed.putAll(location.serialize());
                value = typed;
            }
            out.put(e.getKey(), value instanceof ConfigurationSection s ? toMap(s) : value);
        }
        return out;
    }

    /** Maps typed as a Location become Locations again, at any depth. */
    private static Object revive(Object value) {
        if (!(value instanceof Map<?, ?> m)) {
            return value;
        }
        if (LOCATION_TYPE.equals(m.get(TYPE_KEY))) {
            return Location.deserialize(m);
        }
        Map<Object, Object> out = new LinkedHashMap<>();
        m.forEach((k, v) -> out.put(k, revive(v)));
        return out;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object input;
        Node root;
        try {
            root = yaml().compose(new StringReader(contents));
            // Values are read without comment processing, so a file of comments alone is empty.
            input = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        } catch (ClassCastException e) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        blockComments.clear();
        inlineComments.clear();
        if (input == null) {
            return;
        }
        collectComments(root, "");
        if (root != null && root.getEndComments() != null && !root.getEndComments().isEmpty()) {
            blockComments.put(END, root.getEndComments());
        }
        if (!(input instanceof Map<?, ?> m)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        for (Map.Entry<?, ?> entry : m.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value;
            try {
                value = revive(entry.getValue());
            } catch (IllegalArgumentException e) {
                throw new InvalidConfigurationException(e);
            }
            if (value instanceof Map<?, ?> sub) {
                createSection(key, sub);
            } else {
                set(key, value);
            }
        }
    }

    private static Logger logger() {
        // Without a server this stub falls back to a logger of its own; in Bukkit,
        // Bukkit.getLogger() asks the server and so needs one.
        return Bukkit.getServer() != null ? Bukkit.getLogger() : Logger.getLogger(YamlConfiguration.class.getName());
    }

    /** Reads the file; a missing or unreadable file is logged and gives an empty configuration, as in Bukkit. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ex) {
            // an absent file is an empty configuration
        } catch (IOException | InvalidConfigurationException ex) {
            logger().log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            logger().log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }
}
