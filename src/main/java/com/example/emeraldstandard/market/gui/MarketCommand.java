package com.example.emeraldstandard.market.gui;

import com.example.emeraldstandard.credit.CreditPolicyService;
import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.market.stats.MarketStatsGui;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/** SKELETON (issue 6). */
public final class MarketCommand implements CommandExecutor, TabCompleter {
    public MarketCommand(MarketGui gui, MarketStatsGui statsGui, OrderBookGui orderBookGui, MarketService market,
                         CreditService credit, CreditPolicyService creditPolicy) { }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return true; }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) { return List.of(); }
}
