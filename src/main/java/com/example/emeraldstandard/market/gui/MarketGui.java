package com.example.emeraldstandard.market.gui;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.market.stats.MarketStatsGui;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/** SKELETON (issue 6). */
public final class MarketGui implements Listener {
    public MarketGui(MarketService market, EconomyService economy, ChatPromptManager prompts, MarketStatsGui statsGui) { }

    public void open(Player player) { }
}
