package com.example.emeraldstandard.market.stats;

import com.example.emeraldstandard.market.MarketService;

import org.bukkit.plugin.Plugin;

/** SKELETON (issue 6). */
public final class ChartMapService {
    public ChartMapService(Plugin plugin, MarketService market) { }
}
