// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

import org.bukkit.configuration.ConfigurationSection;

/** A configuration held in memory and saved to a file. */
public abstract class FileConfiguration extends ConfigurationSection {
    private final FileConfigurationOptions options = new FileConfigurationOptions();

    protected FileConfiguration() { super(new LinkedHashMap<>(), new LinkedHashMap<>()); }

    public FileConfigurationOptions options() { return options; }

    public abstract void save(File file) throws IOException;
}
