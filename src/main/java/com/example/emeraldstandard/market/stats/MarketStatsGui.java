/*
 * Draws the statistics screen of one material and handles its clicks. The whole view (material,
 * timeframe, axes and legend toggles) is held in the inventory holder, so each click builds a
 * changed holder and redraws the screen from it, and nothing lasts after the screen closes.
 * Prices, history and recent trades are read fresh from MarketService on each draw. Chart maps are
 * handed out through ChartMapService with the toggles currently on screen, and that service also
 * provides the default timeframe.
 */
package com.example.emeraldstandard.market.stats;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.economy.DynamicEmeraldRateService;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.market.gui.MarketCommand;
import com.example.emeraldstandard.market.gui.OrderBookGui;
import com.example.emeraldstandard.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * The statistics screen of one material: its quote, its change and range over a timeframe, its
 * recent prices and trades, the emerald's rate and the player's balance, with buttons for the
 * timeframe, the chart's axes and legend, a chart map and another material.
 */
public final class MarketStatsGui implements Listener {
    private final MarketService market;
    private final EconomyService economy;
    private final DynamicEmeraldRateService emeraldRate;
    private final ChatPromptManager prompts;
    private final ChartMapService chartMaps;
    /**
     * Used only when a screen is first opened; after that the toggles are carried in the holder.
     */
    private final boolean defaultShowAxes;
    private final boolean defaultShowLegend;

    /** The whole view, so every click rebuilds it; the toggles live only as long as the screen. */
    private record StatsHolder(Material material, MarketTimeframe timeframe, boolean axes, boolean legend) implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    public MarketStatsGui(MarketService market, EconomyService economy, DynamicEmeraldRateService emeraldRate,
                          ChatPromptManager prompts, ChartMapService chartMaps, boolean defaultShowAxes, boolean defaultShowLegend) {
        this.market = market;
        this.economy = economy;
        this.emeraldRate = emeraldRate;
        this.prompts = prompts;
        this.chartMaps = chartMaps;
        this.defaultShowAxes = defaultShowAxes;
        this.defaultShowLegend = defaultShowLegend;
    }

    /** A null timeframe is the configured default. */
    public void open(Player player, Material material, MarketTimeframe timeframe) {
        // chartMaps.defaultTimeframe reads the configuration on each call, so a changed default
        // applies to the next screen opened.
        open(player, new StatsHolder(material, timeframe == null ? chartMaps.defaultTimeframe() : timeframe, defaultShowAxes, defaultShowLegend));
    }

    private void open(Player player, StatsHolder h) {
        Material m = h.material();
        MarketTimeframe tf = h.timeframe();
        Inventory inv = Bukkit.createInventory(h, 54, Component.text("Stats: " + OrderBookGui.pretty(m.name()) + " (" + tf.label + ")", NamedTextColor.GOLD));

        MarketService.Quote q = market.quote(m);
        inv.setItem(4, OrderBookGui.button(m, OrderBookGui.pretty(m.name()), List.of("Bid: " + MarketCommand.money(q.bestBidCents()), "Ask: " + MarketCommand.money(q.bestAskCents()),
                "Last: " + MarketCommand.money(q.lastTradeCents()), "Mark: " + MarketCommand.money(q.markCents()),
                "SMA: " + MarketCommand.money(q.smaCents()), "EMA: " + MarketCommand.money(q.emaCents()))));

        // The first value is taken as the start of the timeframe and the last as its end.
        List<Long> window = market.historyWindow(m, tf.windowMillis, tf.maxPoints);
        List<String> change = new ArrayList<>();
        if (window.isEmpty()) {
            change.add("No price history yet");
        } else {
            long first = window.get(0);
            long last = window.get(window.size() - 1);
            change.add("From " + MarketCommand.money(first) + " to " + MarketCommand.money(last));
            // The sign is written apart and money gets the absolute value, so a drop from 200 to
            // 150 cents reads "-$0.50 (-25.00%)" rather than "$-0.50"; a first price of 0 shows
            // +0.00% instead of an infinite or NaN ratio.
            change.add("Change: " + (last >= first ? "+" : "-") + MarketCommand.money(Math.abs(last - first))
                    + String.format(Locale.ROOT, " (%+.2f%%)", first == 0 ? 0.0 : (last - first) * 100.0 / first));
            change.add("Range: " + MarketCommand.money(Collections.min(window)) + " - " + MarketCommand.money(Collections.max(window)));
            change.add("Points: " + window.size());
        }
        inv.setItem(11, OrderBookGui.button(Material.CLOCK, "Change over " + tf.label, change));

        List<String> recent = new ArrayList<>();
        // Asks the service for 8 prices.
        for (Long p : market.recentHistory(m, 8)) recent.add(MarketCommand.money(p));
        inv.setItem(13, OrderBookGui.button(Material.BOOK, "Recent prices", recent.isEmpty() ? List.of("No price history yet") : recent));
        inv.setItem(15, OrderBookGui.button(Material.EMERALD, "Emerald", List.of("Rate: " + MarketCommand.money(emeraldRate.currentRateCents()), "Backing: " + emeraldRate.mode())));

        // Up to 9 trades fill the fourth row, slots 27 to 35, numbered from 1.
        List<MarketService.RecentTrade> trades = market.recentTrades(m, 9);
        for (int i = 0; i < trades.size(); i++) {
            MarketService.RecentTrade t = trades.get(i);
            inv.setItem(27 + i, OrderBookGui.button(Material.PAPER, "Trade #" + (i + 1), List.of("Price: " + MarketCommand.money(t.priceCents()), "Qty: " + t.qty(),
                    "Age: " + Math.max(0, (System.currentTimeMillis() - t.tsMillis()) / 1000L) + "s ago")));
        }
        // Slot 31 is the middle of the empty trade row.
        if (trades.isEmpty()) inv.setItem(31, OrderBookGui.button(Material.GRAY_STAINED_GLASS_PANE, "Recent trades", List.of("No recent trades")));

        // Computed the same way as the slot 45 click, so the lore names the timeframe that the
        // click will open; the last timeframe wraps to the first.
        MarketTimeframe next = MarketTimeframe.values()[(tf.ordinal() + 1) % MarketTimeframe.values().length];
        inv.setItem(45, OrderBookGui.button(Material.CLOCK, "Timeframe: " + tf.label, List.of("Click for " + next.label)));
        inv.setItem(46, OrderBookGui.button(h.axes() ? Material.LIME_DYE : Material.GRAY_DYE, "Axes: " + (h.axes() ? "ON" : "OFF"), List.of("Chart map axes", "Click to toggle")));
        inv.setItem(47, OrderBookGui.button(h.legend() ? Material.LIME_DYE : Material.GRAY_DYE, "Legend: " + (h.legend() ? "ON" : "OFF"), List.of("Chart map legend", "Click to toggle")));
        inv.setItem(49, OrderBookGui.button(Material.MAP, "Get chart map", List.of("A map with the chart of " + OrderBookGui.pretty(m.name()) + " (" + tf.label + ")")));
        inv.setItem(51, OrderBookGui.button(Material.NAME_TAG, "Other material", List.of("Type a material in chat")));
        inv.setItem(53, OrderBookGui.button(Material.GOLD_INGOT, "Balance: " + MarketCommand.money(economy.getBalanceCents(player.getUniqueId())), List.of("Your balance")));
        player.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        if (top == null || !(top.getHolder() instanceof StatsHolder h)) return;
        event.setCancelled(true);
        switch (event.getRawSlot()) {
            case 45 -> open(player, new StatsHolder(h.material(),
                    MarketTimeframe.values()[(h.timeframe().ordinal() + 1) % MarketTimeframe.values().length], h.axes(), h.legend()));
            case 46 -> open(player, new StatsHolder(h.material(), h.timeframe(), !h.axes(), h.legend()));
            case 47 -> open(player, new StatsHolder(h.material(), h.timeframe(), h.axes(), !h.legend()));
            // Once the map has been given, the screen is redrawn with the same holder, so the
            // toggles stay as they were.
            case 49 -> {
                String err = chartMaps.giveChartMap(player, h.material(), h.timeframe(), h.axes(), h.legend());
                player.sendMessage(err == null ? TextUtil.ok("A chart map of " + OrderBookGui.pretty(h.material().name()) + " (" + h.timeframe().label + ") is in your inventory.") : TextUtil.warn(err));
                open(player, h);
            }
            // An unknown material redraws the old screen after the warning, and cancelling the
            // prompt does the same; a known one keeps the timeframe and toggles.
            case 51 -> prompts.begin(player, "Enter a material for the statistics (e.g. diamond)", input -> {
                Material m = MarketCommand.material(input);
                prompts.end(player);
                if (m == null) player.sendMessage(TextUtil.warn("Unknown material: " + input.trim()));
                open(player, m == null ? h : new StatsHolder(m, h.timeframe(), h.axes(), h.legend()));
            }, () -> open(player, h));
            default -> {
            }
        }
    }
}
