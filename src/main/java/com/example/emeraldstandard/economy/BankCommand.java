/*
 * Lets a player see their balance and the emerald price, or move emeralds between their inventory
 * and their balance through EconomyService. The arguments are parsed into a sub-command and a
 * count, where -1 stands for "deposit all" and 0 for anything that could not be read. The
 * EconomyService calls return null on success or an error message to show.
 */
package com.example.emeraldstandard.economy;

import com.example.emeraldstandard.util.TextUtil;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /bank shows the balance and the rate an emerald converts at; /bank deposit turns emeralds from
 * the inventory into balance, /bank withdraw turns balance back into emeralds when the server
 * allows it.
 */
public final class BankCommand implements CommandExecutor, TabCompleter {
    private static final String USAGE = "Usage: /bank [deposit <count|all>|withdraw <count>]";
    private final EconomyService economy;
    private final boolean allowWithdrawEmeralds;

    public BankCommand(EconomyService economy, boolean allowWithdrawEmeralds) {
        this.economy = economy;
        this.allowWithdrawEmeralds = allowWithdrawEmeralds;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Players only.");
            return true;
        }
        if (args.length == 0) {
            p.sendMessage(TextUtil.info("Balance: " + fmt(economy.getBalanceCents(p.getUniqueId()))
                    + " | 1 emerald = " + fmt(economy.emeraldPriceCents())));
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // "all" is accepted only for deposit; "/bank withdraw all" parses to 0 and gets the usage
        // text.
        boolean all = sub.equals("deposit") && args.length == 2 && args[1].equalsIgnoreCase("all");
        // With no count argument, or more than one, the count stays 0 and leads to the usage text
        // below.
        int count = all ? -1 : args.length == 2 ? parseCount(args[1]) : 0;
        // Checked before the arguments are validated, so any withdraw attempt gets this message
        // when withdrawing is turned off.
        if (sub.equals("withdraw") && !allowWithdrawEmeralds) {
            p.sendMessage(TextUtil.warn("Withdrawing emeralds is turned off on this server."));
            return true;
        }
        // Rejects a count that is missing or unreadable, and any sub-command other than deposit or
        // withdraw.
        if (count == 0 || !(sub.equals("deposit") || sub.equals("withdraw"))) {
            p.sendMessage(TextUtil.warn(USAGE));
            return true;
        }
        // Both calls return null on success or an error message; -1 is passed through to mean all
        // emeralds.
        String err = sub.equals("deposit") ? economy.depositEmeralds(p, count) : economy.withdrawEmeralds(p, count);
        if (err != null) {
            p.sendMessage(TextUtil.warn(err));
            return true;
        }
        String done = sub.equals("deposit") ? (all ? "Deposited all your emeralds." : "Deposited " + count + " emerald(s).")
                : "Withdrew " + count + " emerald(s).";
        p.sendMessage(TextUtil.ok(done + " Balance: " + fmt(economy.getBalanceCents(p.getUniqueId()))));
        return true;
    }

    /** A positive whole count, else 0. */
    private static int parseCount(String s) {
        try {
            // Negative numbers become 0, so "-3" is rejected just like "abc".
            return Math.max(0, Integer.parseInt(s.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String fmt(long cents) {
        return String.format(Locale.ROOT, "$%.2f", cents / 100.0);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) return List.of("deposit", "withdraw");
        // Only deposit takes "all", matching the parsing above.
        if (args.length == 2 && args[0].equalsIgnoreCase("deposit")) return List.of("all");
        return List.of();
    }
}
