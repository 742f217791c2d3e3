package com.example.emeraldstandard.market.stats;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.economy.DynamicEmeraldRateService;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.market.MarketService;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/** SKELETON (issue 6). */
public final class MarketStatsGui implements Listener {
    public MarketStatsGui(MarketService market, EconomyService economy, DynamicEmeraldRateService emeraldRate,
                          ChatPromptManager prompts, ChartMapService chartMaps, boolean defaultShowAxes, boolean defaultShowLegend) { }

    public void open(Player player, Material material, MarketTimeframe timeframe) { }
}
