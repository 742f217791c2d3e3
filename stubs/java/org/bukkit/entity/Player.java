// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player of the stand-in server. The UUID is the offline-mode one, derived from the name, so it
 * stays the same across restarts. Every message it receives is printed as "[NAME] text".
 */
public final class Player implements HumanEntity, OfflinePlayer, CommandSender {
    private final Server server;
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean op;
    private boolean online;
    private Location location;
    private InventoryView openView;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        this.id = offlineUuid(name);
        this.location = server.getWorlds().get(0).getSpawnLocation();
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public UUID getUniqueId() { return id; }

    @Override public String getName() { return name; }

    @Override public boolean isOp() { return op; }

    public void setOp(boolean op) { this.op = op; }

    @Override public boolean isOnline() { return online; }

    public void setOnline(boolean online) { this.online = online; }

    /** Operators hold every permission, the others none of the plug-in's. */
    @Override public boolean hasPermission(String node) { return op; }

    @Override public void sendMessage(String message) { server.print("[" + name + "] " + message); }

    @Override public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    /** Says a chat line: listeners may cancel it; otherwise every online player receives it. */
    public void chat(String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(this, message);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        for (Player p : server.getOnlinePlayers()) p.sendMessage("<" + name + "> " + message);
    }

    @Override public Location getLocation() { return location.clone(); }

    @Override public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    @Override public PlayerInventory getInventory() { return inventory; }

    @Override public InventoryView openInventory(Inventory inv) {
        openView = new InventoryView(this, inv, inventory);
        return openView;
    }

    @Override public InventoryView getOpenInventory() { return openView; }

    @Override public void closeInventory() { openView = null; }
}
