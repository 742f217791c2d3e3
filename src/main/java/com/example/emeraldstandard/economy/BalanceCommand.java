package com.example.emeraldstandard.economy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/** SKELETON (issue 4). */
public final class BalanceCommand implements CommandExecutor {
    public BalanceCommand(EconomyService economy) { }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return true; }
}
