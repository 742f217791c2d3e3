/*
 * Shows a player their balance, converting stored cents to dollars.
 */
package com.example.emeraldstandard.economy;

import com.example.emeraldstandard.util.TextUtil;

import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /balance shows the player's balance. */
public final class BalanceCommand implements CommandExecutor {
    private final EconomyService economy;

    public BalanceCommand(EconomyService economy) {
        this.economy = economy;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only a player has a balance to show.
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Players only.");
            return true;
        }
        // Example: 250075 cents prints as "Balance: $2500.75".
        p.sendMessage(TextUtil.info(String.format(Locale.ROOT, "Balance: $%.2f", economy.getBalanceCents(p.getUniqueId()) / 100.0)));
        return true;
    }
}
