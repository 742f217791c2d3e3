package com.example.emeraldstandard.economy;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/** SKELETON (issue 4). */
public final class BankCommand implements CommandExecutor, TabCompleter {
    public BankCommand(EconomyService economy, boolean allowWithdrawEmeralds) { }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return true; }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) { return List.of(); }
}
