// Stand-in for Paper's API (see README): only what the plug-in calls, with Paper's names.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A configuration read from and written to YAML with SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

    /** The file's values; empty when it is missing or isn't YAML. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.isFile()) config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot load " + file + ": " + e);
        }
        return config;
    }

    public void loadFromString(String contents) {
        map.clear();
        // A top level that isn't a map leaves the configuration empty here; Bukkit throws
        // InvalidConfigurationException for it.
        if (new Yaml().load(contents) instanceof Map<?, ?> values) {
            values.forEach((key, value) -> map.put(String.valueOf(key), section(value)));
        }
    }

    private static Object section(Object value) {
        if (!(value instanceof Map<?, ?> values)) return value;
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, child) -> map.put(String.valueOf(key), section(child)));
        return new ConfigurationSection(map) {};
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Comments aren't written out; Bukkit's YamlConfiguration keeps the ones it loaded.
        return new Yaml(options).dump(plain(this));
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            out.put(key, value instanceof ConfigurationSection child ? plain(child) : value);
        }
        return out;
    }
}
