package com.example.emeraldstandard;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.yaml.snakeyaml.Yaml;

import standin.ConsoleHost;

/**
 * Boots the stand-in server with the plug-in in a temporary data folder and drives it with the
 * console host's lines, as a player would. A run fails on any unhandled exception it prints.
 */
public final class TestServer implements AutoCloseable {
    private final File folder;
    private final List<String> out = new ArrayList<>();
    private ConsoleHost host;

    /** Settings are "path=value" pairs, written to config.yml before the plug-in starts. */
    public static TestServer start(Path dir, String... settings) {
        File folder = dir.toFile();
        YamlConfiguration c = YamlConfiguration.loadConfiguration(new File(folder, "config.yml"));
        for (String s : settings) {
            int eq = s.indexOf('=');
            c.set(s.substring(0, eq), new Yaml().load(s.substring(eq + 1)));
        }
        try {
            c.save(new File(folder, "config.yml"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new TestServer(folder);
    }

    private TestServer(File folder) {
        this.folder = folder;
        boot();
    }

    private void boot() {
        try {
            host = new ConsoleHost(folder, out::add);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        host.start();
    }

    /** Acts out the lines and returns what they printed, one line per row. */
    public String run(String... lines) {
        int from = out.size();
        host.run(lines);
        String printed = String.join("\n", out.subList(from, out.size()));
        if (printed.contains("An internal error occurred") || printed.contains("Could not pass event")
                || printed.contains("generated an exception") || printed.contains("[HOST]")) {
            fail("The run failed:\n" + printed);
        }
        return printed;
    }

    /** Everything printed since the start. */
    public String out() { return String.join("\n", out); }

    public Player player(String name) { return host.server().player(name); }

    public ConsoleHost host() { return host; }

    public File folder() { return folder; }

    /** Stops the plug-in and starts it again on the same data folder. */
    public void restart() {
        host.stop();
        boot();
    }

    @Override
    public void close() { host.stop(); }
}
