package com.example.emeraldstandard.home;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Each player's homes, kept in homes.yml in the data folder as player UUID, then home name, then
 * the location. The default home is the one named "home"; the others count against
 * homes.maxNamedPerPlayer.
 */
public final class HomeService {
    public static final String DEFAULT = "home";

    private final Plugin plugin;
    private final File file;
    private final YamlConfiguration data;
    private final int maxNamed;

    public HomeService(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "homes.yml");
        this.data = YamlConfiguration.loadConfiguration(file);
        this.maxNamed = plugin.getConfig().getInt("homes.maxNamedPerPlayer", 10);
    }

    /** Sets the home to where the player stands; null on success, else the reason. */
    public String setHome(Player p, String name) {
        // A dot would split the name into two levels of the file.
        if (!name.matches("[a-z0-9_-]{1,32}")) return "Home names are 1-32 letters, digits, _ or -.";
        List<String> names = names(p.getUniqueId());
        if (!name.equals(DEFAULT) && !names.contains(name)
                && names.stream().filter(n -> !n.equals(DEFAULT)).count() >= maxNamed) {
            return "You already have " + maxNamed + " named homes.";
        }
        Location l = p.getLocation();
        String path = p.getUniqueId() + "." + name + ".";
        data.set(path + "world", l.getWorld().getName());
        data.set(path + "x", l.getX());
        data.set(path + "y", l.getY());
        data.set(path + "z", l.getZ());
        data.set(path + "yaw", (double) l.getYaw());
        data.set(path + "pitch", (double) l.getPitch());
        save();
        return null;
    }

    /** The home's location, or null when there is no such home or its world is not loaded. */
    public Location home(UUID player, String name) {
        ConfigurationSection s = data.getConfigurationSection(player + "." + name);
        World w = s == null ? null : plugin.getServer().getWorld(s.getString("world"));
        if (w == null) return null;
        return new Location(w, s.getDouble("x"), s.getDouble("y"), s.getDouble("z"), (float) s.getDouble("yaw"), (float) s.getDouble("pitch"));
    }

    public List<String> names(UUID player) {
        ConfigurationSection s = data.getConfigurationSection(player.toString());
        return s == null ? List.of() : new ArrayList<>(s.getKeys(false));
    }

    public void save() {
        try {
            data.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Saving homes failed: " + e.getMessage());
        }
    }
}
