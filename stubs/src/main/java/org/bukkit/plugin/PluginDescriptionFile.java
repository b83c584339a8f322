/*
 * Reads plugin.yml with SnakeYAML and checks only name and main; unlike Bukkit, a missing version
 * is allowed, the name is not validated, and bad input throws IllegalArgumentException rather than
 * InvalidDescriptionException.
 */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Stand-in for Bukkit's PluginDescriptionFile: what plugin.yml says. */
public class PluginDescriptionFile {
    private final Map<String, Object> values;

    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> loaded = new Yaml().load(stream);
        this.values = loaded == null ? new LinkedHashMap<>() : loaded;
        if (getName() == null || getMain() == null) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
    }

    public String getName() {
        return values.get("name") == null ? null : String.valueOf(values.get("name"));
    }

    public String getMain() {
        return values.get("main") == null ? null : String.valueOf(values.get("main"));
    }

    public String getVersion() {
        return String.valueOf(values.getOrDefault("version", ""));
    }

    public String getFullName() {
        return getName() + " v" + getVersion();
    }

    public List<String> getDepend() {
        return list("depend");
    }

    public List<String> getSoftDepend() {
        return list("softdepend");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = values.get("commands");
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        if (commands instanceof Map<?, ?> map) {
            map.forEach((k, v) -> result.put(String.valueOf(k), v instanceof Map ? (Map<String, Object>) v : Map.of()));
        }
        return result;
    }

    private List<String> list(String key) {
        List<String> result = new ArrayList<>();
        Object value = values.get(key);
        if (value instanceof List<?> l) l.forEach(v -> result.add(String.valueOf(v)));
        else if (value != null) result.add(String.valueOf(value));
        return result;
    }
}
