// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit.plugin;

/** What plugin.yml says of a plug-in; here only its version is asked for. */
public final class PluginDescriptionFile {
    private final String version;

    public PluginDescriptionFile(String pluginName, String pluginVersion) {
        this.version = pluginVersion;
    }

    public String getVersion() { return version; }
}
