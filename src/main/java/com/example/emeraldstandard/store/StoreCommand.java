package com.example.emeraldstandard.store;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/** SKELETON (issue 7). */
public final class StoreCommand implements CommandExecutor {
    public StoreCommand(StoreGui gui) { }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return true; }
}
