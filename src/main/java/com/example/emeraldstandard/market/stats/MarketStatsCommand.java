package com.example.emeraldstandard.market.stats;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/** SKELETON (issue 6). */
public final class MarketStatsCommand implements CommandExecutor, TabCompleter {
    public MarketStatsCommand(MarketStatsGui gui) { }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return true; }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) { return List.of(); }
}
