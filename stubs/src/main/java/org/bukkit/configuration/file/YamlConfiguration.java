// Stand-in for the Bukkit API, not the real one: loads a YAML file with SnakeYAML, its keys read as text.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<String, Object> root) {
        super(root);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        Object loaded = null;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                loaded = new Yaml().load(in);
            } catch (IOException e) {
                // A read error throws here, while Bukkit logs it and returns an empty
                // configuration.
                throw new UncheckedIOException(e);
            }
        }
        return new YamlConfiguration(loaded instanceof Map<?, ?> map ? textKeys(map) : new LinkedHashMap<>());
    }

    private static Map<String, Object> textKeys(Map<?, ?> map) {
        Map<String, Object> section = new LinkedHashMap<>();
        map.forEach((key, value) -> section.put(String.valueOf(key), value instanceof Map<?, ?> inner ? textKeys(inner) : value));
        return section;
    }
}
