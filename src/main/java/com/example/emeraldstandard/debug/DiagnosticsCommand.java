package com.example.emeraldstandard.debug;

import com.example.emeraldstandard.abuse.AntiAbuseService;
import com.example.emeraldstandard.company.CompanyService;
import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.economy.DynamicEmeraldRateService;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.loan.LoanService;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.store.StoreService;
import com.example.emeraldstandard.treasury.TreasuryService;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/** SKELETON (issue 9). */
public final class DiagnosticsCommand implements CommandExecutor, TabCompleter {
    public DiagnosticsCommand(Plugin plugin, FileConfiguration cfg, EconomyService economy, MarketService market,
                              StoreService store, CreditService credit, AntiAbuseService antiAbuse, TreasuryService treasury,
                              LoanService loans, CompanyService companies, DynamicEmeraldRateService emeraldRate) { }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return true; }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) { return List.of(); }
}
