/*
 * Routes /sethome and /home to HomeService, telling them apart by the command's registered name,
 * so any other command bound to this executor acts as /home. /sethome saves where the player
 * stands under a lowercased name, and /home teleports there. Without an argument both use the
 * default home, HomeService.DEFAULT.
 */
package com.example.emeraldstandard.home;

import com.example.emeraldstandard.util.TextUtil;

import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** /sethome [name] and /home [name]; without a name, the default home. */
public final class HomeCommands implements CommandExecutor, TabCompleter {
    private final HomeService homes;

    public HomeCommands(HomeService homes) {
        this.homes = homes;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Players only.");
            return true;
        }
        // Lowercasing matches the lowercase-only names setHome accepts, so "/home Base" finds the
        // home saved by "/sethome base".
        String name = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : HomeService.DEFAULT;
        if (command.getName().equalsIgnoreCase("sethome")) {
            String err = homes.setHome(p, name);
            p.sendMessage(err == null ? TextUtil.ok("Home '" + name + "' set.") : TextUtil.warn(err));
            return true;
        }
        // home() also returns null when the home's world is not loaded, so this message covers
        // that case as well.
        Location to = homes.home(p.getUniqueId(), name);
        if (to == null) {
            p.sendMessage(TextUtil.warn("No home named '" + name + "'. Your homes: " + homes.names(p.getUniqueId())));
            return true;
        }
        p.teleport(to);
        p.sendMessage(TextUtil.ok("Teleported to home '" + name + "'."));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument is completed, with all of the player's home names unfiltered by
        // what is typed; non-players get an empty list.
        return args.length == 1 && sender instanceof Player p ? homes.names(p.getUniqueId()) : List.of();
    }
}
