package com.example.emeraldstandard.home;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/** SKELETON (issue 9). */
public final class HomeCommands implements CommandExecutor, TabCompleter {
    public HomeCommands(HomeService homes) { }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return true; }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) { return List.of(); }
}
