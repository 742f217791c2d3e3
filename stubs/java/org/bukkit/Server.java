// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in server: one world, the players that have joined, the plug-in commands, the event
 * bus and a tick scheduler. Everything it prints (player messages, log lines) goes to one sink.
 */
public final class Server {
    private final Consumer<String> out;
    private final List<World> worlds = new ArrayList<>(List.of(new World("world")));
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private int nextMapId;

    public Server(Consumer<String> out) {
        this.out = out;
        Bukkit.setServer(this);
    }

    public void print(String line) { out.accept(line); }

    public PluginManager getPluginManager() { return pluginManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public List<World> getWorlds() { return worlds; }

    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public Player getPlayer(UUID id) {
        Player p = players.get(id);
        return p != null && p.isOnline() ? p : null;
    }

    public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** A player that has joined at least once, online or not; made (offline) when unknown. */
    public Player player(String name) {
        UUID id = Player.offlineUuid(name);
        return players.computeIfAbsent(id, k -> new Player(this, name));
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        for (Player p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        // In this stub an unknown name is never looked up; its UUID comes from Player.offlineUuid.
        // A Bukkit server in online mode instead resolves the name to an account.
        return new Unknown(Player.offlineUuid(name), name);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = players.get(id);
        return p != null ? p : new Unknown(id, null);
    }

    /** A player the server has never seen: a name only when it was asked for by name. */
    private record Unknown(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override public boolean isOp() { return false; }
        @Override public boolean isOnline() { return false; }
    }

    public Player join(String name) {
        Player p = player(name);
        if (p.isOnline()) return p;
        p.setOnline(true);
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    public void quit(String name) {
        Player p = getPlayerExact(name);
        if (p == null) return;
        p.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(p));
        p.setOnline(false);
    }

    public void registerCommand(PluginCommand c) {
        commands.put(c.getName().toLowerCase(Locale.ROOT), c);
        for (String a : c.getAliases()) commands.putIfAbsent(a.toLowerCase(Locale.ROOT), c);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs "label args..." (no slash) as the sender; false when no such command exists. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        PluginCommand c = getPluginCommand(parts[0]);
        if (c == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = parts.length == 1 && parts[0].isEmpty() ? new String[0] : Arrays.copyOfRange(parts, 1, parts.length);
        c.execute(sender, parts[0], args);
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand c = getPluginCommand(parts[0]);
        if (c == null) return List.of();
        return c.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public MapView createMap(World world) { return new MapView(nextMapId++, world); }
}
