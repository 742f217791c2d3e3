/*
 * Sends players who run /store to the store screen, and refuses any other sender. Both paths
 * return true, so the server never adds the command's usage text.
 */
package com.example.emeraldstandard.store;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /store opens the store screen. */
public final class StoreCommand implements CommandExecutor {
    private final StoreGui gui;

    public StoreCommand(StoreGui gui) {
        this.gui = gui;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Players only.");
            return true;
        }
        // Opening also hands back the player's expired listings before the first page is drawn.
        gui.open(player);
        return true;
    }
}
