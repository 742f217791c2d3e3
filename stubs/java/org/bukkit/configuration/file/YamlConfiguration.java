// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** YAML files through snakeyaml. With copyDefaults on, save writes the defaults the file lacks. */
public final class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        if (file.isFile()) {
            try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                Object root = new Yaml().load(r);
                if (root instanceof Map<?, ?> m) c.values = copy(m);
            } catch (IOException | RuntimeException e) {
                // A failed load is printed to standard error here, where Bukkit logs it through
                // the server's logger.
                System.err.println("Cannot load " + file + ": " + e.getMessage());
            }
        }
        return c;
    }

    @Override
    public void save(File file) throws IOException {
        Map<String, Object> out = options().copyDefaults() ? merge(defaults, values) : values;
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(o).dump(out, w);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> base, Map<String, Object> over) {
        Map<String, Object> out = new LinkedHashMap<>(base);
        over.forEach((k, v) -> out.put(k, v instanceof Map && out.get(k) instanceof Map && !(out.get(k) instanceof MapDefault)
                ? merge((Map<String, Object>) out.get(k), (Map<String, Object>) v) : v));
        return out;
    }
}
