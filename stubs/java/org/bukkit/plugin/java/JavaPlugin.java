// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * A plug-in as the stand-in server loads it: {@link #load} gives it its server, data folder and
 * plugin.yml, whose commands it then registers.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;
    private Map<String, Object> description;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    public void onEnable() {}

    public void onDisable() {}

    @SuppressWarnings("unchecked")
    public final void load(Server server, File dataFolder, Map<String, Object> description) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.description = description;
        // Records go to the host's output with a [LOG] prefix, where Bukkit's plug-in logger tags
        // each line with the plug-in's name.
        this.logger = Logger.getLogger(getName() + "@" + System.identityHashCode(this));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                server.print("[LOG] " + r.getMessage() + (r.getThrown() == null ? "" : ": " + r.getThrown()));
                if (r.getThrown() != null && r.getLevel().intValue() >= Level.SEVERE.intValue()) {
                    for (StackTraceElement el : r.getThrown().getStackTrace()) server.print("[LOG]     at " + el);
                }
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        Object cmds = description.get("commands");
        if (cmds instanceof Map<?, ?> m) {
            m.forEach((name, spec) -> {
                Map<String, Object> s = spec instanceof Map ? (Map<String, Object>) spec : Map.of();
                Object aliases = s.get("aliases");
                List<String> al = aliases instanceof List<?> l ? l.stream().map(String::valueOf).toList()
                        : aliases == null ? List.of() : List.of(aliases.toString());
                server.registerCommand(new PluginCommand(name.toString(), String.valueOf(s.getOrDefault("usage", "")), al, this));
            });
        }
    }

    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable();
        else onDisable();
    }

    @Override public boolean isEnabled() { return enabled; }

    @Override public String getName() { return String.valueOf(description.get("name")); }

    @Override public PluginDescriptionFile getDescription() {
        return new PluginDescriptionFile(getName(), String.valueOf(description.get("version")));
    }

    @Override public Server getServer() { return server; }

    @Override public File getDataFolder() { return dataFolder; }

    @Override public Logger getLogger() { return logger; }

    /** Null for a command plugin.yml does not declare. */
    public PluginCommand getCommand(String name) {
        // Only the plain name is looked up; Bukkit also tries the namespaced form, plug-in name,
        // colon, command, before giving null.
        PluginCommand c = server.getPluginCommand(name);
        return c != null && c.getPlugin() == this ? c : null;
    }

    @Override
    public FileConfiguration getConfig() {
        // Only the file on disk is read; Bukkit's JavaPlugin also sets the bundled config.yml as
        // defaults, so keys absent from the file fall back there but are simply missing here.
        if (config == null) config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        return config;
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    /** Copies the bundled config.yml into the data folder, only when none is there yet. */
    public void saveDefaultConfig() {
        File target = new File(dataFolder, "config.yml");
        if (target.exists()) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            dataFolder.mkdirs();
            Files.copy(in, target.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }
}
