// Stand-in for the Paper server (stubs/): the console host that loads the plug-in; not Paper itself.
package standin;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Does the server's part and no more: reads plugin.yml, loads and enables the plug-in with its
 * data folder, then acts out one line at a time (see README.md for the lines) and disables the
 * plug-in on "stop" or at the end of input.
 */
public final class ConsoleHost {
    private final Server server;
    private final JavaPlugin plugin;

    public ConsoleHost(File dataFolder, Consumer<String> out) throws ReflectiveOperationException {
        server = new Server(out);
        Map<String, Object> description;
        try (InputStream in = ConsoleHost.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml is not on the class path");
            description = new Yaml().load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
        plugin.load(server, dataFolder, description);
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "run/plugins/EmeraldStandard");
        ConsoleHost host = new ConsoleHost(folder, System.out::println);
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) host.handle(line);
        host.stop();
    }

    public Server server() { return server; }

    public JavaPlugin plugin() { return plugin; }

    public void start() {
        server.getPluginManager().enablePlugin(plugin);
        server.getScheduler().runDue();
    }

    public void stop() { server.getPluginManager().disablePlugin(plugin); }

    /** Acts out one console line, then runs the tasks it made due. */
    public void handle(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) return;
        try {
            act(w, line.stripLeading());
        } catch (RuntimeException e) {
            server.print("[HOST] " + e);
        }
        server.getScheduler().runDue();
    }

    private void act(String[] w, String line) {
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).stripLeading() : "";
        switch (w[0]) {
            case "join" -> server.join(w[1]);
            case "quit" -> server.quit(w[1]);
            case "op" -> server.player(w[1]).setOp(true);
            case "console" -> server.dispatchCommand(server.getConsoleSender(), rest.substring(1));
            case "chat" -> online(w[1]).chat(rest.substring(w[1].length()).trim());
            case "screen" -> printScreen(online(w[1]));
            case "click" -> {
                Player p = online(w[1]);
                InventoryView view = p.getOpenInventory();
                if (view == null) throw new IllegalStateException(w[1] + " has no screen open");
                server.getPluginManager().callEvent(new InventoryClickEvent(view, Integer.parseInt(w[2]), w.length > 3 && w[3].equals("right")));
                server.getScheduler().runDue();
                printScreen(p);
            }
            case "close" -> online(w[1]).closeInventory();
            case "give" -> {
                Player p = online(w[1]);
                Material m = Material.matchMaterial(w[2]);
                if (m == null) throw new IllegalArgumentException("unknown material " + w[2]);
                p.getInventory().addItem(new ItemStack(m, w.length > 3 ? Integer.parseInt(w[3]) : 1)).values()
                        .forEach(left -> p.getWorld().dropItemNaturally(p.getLocation(), left));
            }
            case "hand" -> online(w[1]).getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
            case "inv" -> {
                Player p = online(w[1]);
                server.print("Inventory of " + p.getName() + " (hand: slot " + p.getInventory().getHeldItemSlot() + ")");
                printSlots(p.getInventory());
            }
            case "tp" -> {
                Player p = online(w[1]);
                p.teleport(new Location(p.getWorld(), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
            }
            case "where" -> server.print(w[1] + " is at " + online(w[1]).getLocation());
            case "tick" -> server.getScheduler().tick(Long.parseLong(w[1]));
            case "map" -> renderMap(online(w[1]), new File(w[2]), online(w.length > 3 ? w[3] : w[1]));
            case "tab" -> {
                String cmd = rest.substring(w[1].length()).stripLeading().substring(1);
                server.print(String.valueOf(server.tabComplete(online(w[1]), cmd)));
            }
            default -> {
                if (w.length > 1 && w[1].startsWith("/")) online(w[0]).performCommand(rest.substring(1));
                else server.print("[HOST] unknown line: " + line.trim());
            }
        }
    }

    private Player online(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private void printScreen(Player p) {
        InventoryView view = p.getOpenInventory();
        if (view == null) {
            server.print(p.getName() + " has no screen open");
            return;
        }
        server.print(plain(view.title()));
        printSlots(view.getTopInventory());
    }

    /** Each filled slot as: slot: MATERIAL xN "name" | lore | lore */
    private void printSlots(Inventory inv) {
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s == null) continue;
            StringBuilder b = new StringBuilder(i + ": " + s.getType() + " x" + s.getAmount());
            ItemMeta m = s.getItemMeta();
            if (m != null && m.hasDisplayName()) b.append(" \"").append(plain(m.displayName())).append('"');
            if (m != null && m.hasLore()) for (Component l : m.lore()) b.append(" | ").append(plain(l));
            server.print(b.toString());
        }
    }

    /** Draws the map in the player's main hand as the viewer sees it, as when it hangs on a wall. */
    private void renderMap(Player p, File file, Player viewer) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (!(hand.getItemMeta() instanceof MapMeta meta) || !meta.hasMapView()) {
            throw new IllegalStateException(p.getName() + " holds no filled map");
        }
        BufferedImage img = new BufferedImage(MapCanvas.SIZE, MapCanvas.SIZE, BufferedImage.TYPE_INT_RGB);
        // Each renderer's canvas is copied over the whole image, unset pixels as black, so a later
        // renderer hides all of an earlier one; Paper lays the canvases over each other and lets
        // transparent pixels show the layers below.
        for (MapRenderer r : meta.getMapView().getRenderers()) {
            MapCanvas canvas = meta.getMapView().canvas(r, viewer);
            r.render(meta.getMapView(), canvas, viewer);
            for (int y = 0; y < MapCanvas.SIZE; y++)
                for (int x = 0; x < MapCanvas.SIZE; x++) img.setRGB(x, y, canvas.getPixelColor(x, y).getRGB());
        }
        try {
            if (file.getAbsoluteFile().getParentFile() != null) file.getAbsoluteFile().getParentFile().mkdirs();
            ImageIO.write(img, "png", file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.print("Map written to " + file);
    }

    private static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    /** For tests: acts out several lines. */
    public void run(String... lines) { Arrays.stream(lines).forEach(this::handle); }
}
