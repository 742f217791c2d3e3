/*
 * Handles the admin treasury command: a permission check comes first, then the lowercased first
 * argument picks a status report, a ledger listing, or a mint or burn. Mint and burn pass the
 * parsed cents to TreasuryService and echo either its error text or a success line. Every branch
 * returns true, so Bukkit never adds its own usage text. Tab completion offers the three
 * subcommands only for the first argument and only to admins.
 */
package com.example.emeraldstandard.treasury;

import com.example.emeraldstandard.util.TextUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/** /treasury [ledger [n] | mint <amount$> | burn <amount$>], for admins. */
public final class TreasuryCommand implements CommandExecutor, TabCompleter {
    private final TreasuryService treasury;

    public TreasuryCommand(TreasuryService treasury) {
        this.treasury = treasury;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This runs before any argument is read, so a sender without the permission sees none of
        // the subcommands' output.
        if (!sender.hasPermission("emeraldstandard.admin")) {
            sender.sendMessage(TextUtil.warn("You don't have permission."));
            return true;
        }
        // No arguments becomes the empty string, which selects the status report. Locale.ROOT
        // makes the match independent of the server's default locale.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "" -> {
                sender.sendMessage(TextUtil.info("Treasury: " + (treasury.isEnabled() ? "enabled" : "disabled")));
                sender.sendMessage(TextUtil.info("Balance: " + TreasuryService.money(treasury.balanceCents())));
                sender.sendMessage(TextUtil.info("Reserve: " + TreasuryService.money(treasury.reserveCents())));
                sender.sendMessage(TextUtil.info("Spendable: " + TreasuryService.money(treasury.spendableLiquidityCents())));
                sender.sendMessage(TextUtil.info("Minted outstanding: " + TreasuryService.money(treasury.mintedOutstandingCents())));
            }
            case "ledger" -> {
                // A missing or non-numeric count keeps 10. Any other integer, including 0 or a
                // negative one, is passed on and clamped by ledger to 1..100, so "ledger 0" lists
                // one row.
                int n = 10;
                if (args.length > 1) {
                    try { n = Integer.parseInt(args[1]); } catch (NumberFormatException ignored) {}
                }
                List<TreasuryService.LedgerRow> rows = treasury.ledger(n);
                // The header counts the rows actually returned. That can be fewer than asked for,
                // or none if the read fails.
                sender.sendMessage(TextUtil.info("Treasury ledger (latest " + rows.size() + "):"));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                for (TreasuryService.LedgerRow r : rows) {
                    sender.sendMessage(TextUtil.info(sdf.format(new Date(r.ts())) + " | " + r.kind() + " | " + TreasuryService.money(r.amountCents())
                            + " | " + r.source() + (r.ref() == null ? "" : " | " + r.ref())));
                }
            }
            case "mint", "burn" -> {
                // A missing amount, an unparseable one and a negative one all end at the usage
                // message below.
                long cents = args.length > 1 ? parseMoneyToCents(args[1]) : 0L;
                if (cents <= 0) {
                    sender.sendMessage(TextUtil.warn("Usage: /treasury " + sub + " <amount$>"));
                    return true;
                }
                // The service returns null on success, or a message saying why nothing moved.
                String err = sub.equals("mint") ? treasury.adminMint(cents, sender.getName()) : treasury.adminBurn(cents, sender.getName());
                sender.sendMessage(err == null ? TextUtil.ok((sub.equals("mint") ? "Minted " : "Burned ") + TreasuryService.money(cents) + ".") : TextUtil.warn(err));
            }
            default -> sender.sendMessage(TextUtil.warn("Usage: /treasury [ledger [n]|mint <amount$>|burn <amount$>]"));
        }
        return true;
    }

    private static long parseMoneyToCents(String s) {
        try {
            // Every "$" in the string is removed before parsing, and the amount is rounded to the
            // nearest cent, so "$12.34" gives 1234.
            return Math.round(Double.parseDouble(s.replace("$", "").trim()) * 100.0);
        } catch (Exception e) {
            return 0L;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument gets suggestions, and only for senders who could run them.
        if (args.length == 1 && sender.hasPermission("emeraldstandard.admin")) return List.of("ledger", "mint", "burn");
        return List.of();
    }
}
