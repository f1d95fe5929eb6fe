package github.scarsz.configuralize;

import java.util.Map;

/**
 * Stand-in for configuralize's DynamicConfig (DiscordSRV.config()): answers from the values of
 * a YAML file the stand-in DiscordSRV loads.
 */
public class DynamicConfig {

    private final Map<String, Object> values;

    public DynamicConfig(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> getMap(String key) {
        Object value = values.get(key);
        return value instanceof Map ? (Map<K, V>) value : Map.of();
    }
}
