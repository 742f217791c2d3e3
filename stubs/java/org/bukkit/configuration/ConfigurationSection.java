// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A node of a configuration: its own values as nested maps, and the defaults registered for the
 * same path. A read takes the value that is set, then the default, then the caller's fallback.
 */
public class ConfigurationSection {
    protected Map<String, Object> values;
    protected Map<String, Object> defaults;

    protected ConfigurationSection(Map<String, Object> values, Map<String, Object> defaults) {
        this.values = values;
        this.defaults = defaults;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>(values.keySet());
        if (defaults != null) keys.addAll(defaults.keySet());
        return keys;
    }

    public Object get(String path) {
        Object v = find(values, path);
        return v != null ? v : find(defaults, path);
    }

    public boolean contains(String path) { return get(path) != null; }

    public void set(String path, Object value) { put(values, path, value instanceof Map<?, ?> m ? copy(m) : value); }

    public void addDefault(String path, Object value) { put(defaults, path, value instanceof Map<?, ?> m ? new MapDefault(copy(m)) : value); }

    public ConfigurationSection getConfigurationSection(String path) {
        Object v = find(values, path);
        Object d = find(defaults, path);
        if (!(v instanceof Map) && !(d instanceof Map)) return null;
        boolean replaced = v instanceof Map && d instanceof MapDefault;
        return new ConfigurationSection(v instanceof Map ? cast(v) : new LinkedHashMap<>(), d instanceof Map && !replaced ? cast(d) : null);
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof Map ? def : v.toString();
    }

    public int getInt(String path) { return getInt(path, 0); }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public long getLong(String path) { return getLong(path, 0L); }

    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    public double getDouble(String path) { return getDouble(path, 0.0); }

    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    public boolean getBoolean(String path) { return getBoolean(path, false); }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    private static Object find(Map<String, Object> root, String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> m)) return null;
            node = m.get(part);
        }
        return node;
    }

    private static void put(Map<String, Object> root, String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = node.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                node.put(parts[i], next);
            }
            node = cast(next);
        }
        String last = parts[parts.length - 1];
        if (value == null) node.remove(last);
        else node.put(last, value);
    }

    /** A Map given to addDefault: one value, which a section of the file at that path replaces whole. */
    protected static final class MapDefault extends LinkedHashMap<String, Object> {
        MapDefault(Map<String, Object> map) { super(map); }
    }

    /** A deep copy with string keys, the form YAML sections take. */
    protected static Map<String, Object> copy(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> m ? copy(m) : v));
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) { return (Map<String, Object>) o; }
}
