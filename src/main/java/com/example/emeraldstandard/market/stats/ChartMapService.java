package com.example.emeraldstandard.market.stats;

import com.example.emeraldstandard.market.MarketService;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;

/**
 * Makes filled maps that draw a live price chart of one material. The renderers live only in
 * memory, so a map made before a restart shows the world again afterwards.
 */
public final class ChartMapService {
    private final Plugin plugin;
    private final MarketService market;

    public ChartMapService(Plugin plugin, MarketService market) {
        this.plugin = plugin;
        this.market = market;
    }

    /** market.stats.defaultTimeframe, or H1 when it names no timeframe. */
    public MarketTimeframe defaultTimeframe() {
        try {
            return MarketTimeframe.valueOf(plugin.getConfig().getString("market.stats.defaultTimeframe", "H1").trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException e) {
            return MarketTimeframe.H1;
        }
    }

    /** Puts a chart map into the player's inventory (dropped at the feet when full); null on success. */
    public String giveChartMap(Player player, Material material, MarketTimeframe timeframe, boolean showAxes, boolean showLegend) {
        if (!plugin.getConfig().getBoolean("market.stats.chartMap.enabled", true)) return "Chart maps are disabled.";
        int maxPoints = Math.max(1, Math.min(timeframe.maxPoints, plugin.getConfig().getInt("market.stats.chartMap.maxPoints", 120)));
        MapView view = Bukkit.createMap(player.getWorld());
        view.getRenderers().forEach(view::removeRenderer);
        view.addRenderer(new ChartMapRenderer(market, material, timeframe, showAxes, showLegend, maxPoints));
        ItemStack item = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta) item.getItemMeta();
        meta.setMapView(view);
        meta.displayName(Component.text("Chart: " + material.name().toLowerCase(Locale.ROOT) + " " + timeframe.label, NamedTextColor.GOLD));
        item.setItemMeta(meta);
        player.getInventory().addItem(item).values().forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
        return null;
    }
}
