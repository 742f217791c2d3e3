package com.example.emeraldstandard.loan;

import com.example.emeraldstandard.treasury.TreasuryService;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/** SKELETON (issue 8). */
public final class LoanCommand implements CommandExecutor, TabCompleter {
    public LoanCommand(LoanService loans, TreasuryService treasury, LoanGui gui) { }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return true; }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) { return List.of(); }
}
