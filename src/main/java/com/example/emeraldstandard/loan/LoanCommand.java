/*
 * Parses /loan and hands each subcommand to LoanService, or to TreasuryService for the treasury
 * line, then shows the result through reply. With no arguments it opens LoanGui instead. The admin
 * branch is checked before the player check, so the console can run it. Parse failures never reach
 * the services: a missing argument, a bad number, an unknown kind or mode, or a bad loan id all
 * throw, and the catch turns them into the usage line for that subcommand. Tab completion offers
 * the subcommands, kinds, loan ids and "all", then keeps those that start with the last typed
 * word.
 */
package com.example.emeraldstandard.loan;

import com.example.emeraldstandard.treasury.TreasuryService;
import com.example.emeraldstandard.util.TextUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /loan and its tab completion. LoanService answers null or one of its success texts on
 * success and an error text otherwise. A bad number or loan id answers with the usage line.
 */
public final class LoanCommand implements CommandExecutor, TabCompleter {
    /**
     * This permission gates the admin subcommand and its completions, and lets /loan info show
     * loans of other borrowers.
     */
    private static final String ADMIN = "emeraldstandard.admin";
    /**
     * LoanService returns these exact texts on success; reply shows them as success rather than as
     * warnings, so they must match the service's strings character for character.
     */
    private static final Set<String> SUCCESS = Set.of("Loan repaid in full.", "Loan force-paid in full.", "Loan forgiven/closed.");
    private static final String USAGE = "Loan: /loan [apply|list|info|repay|plan|refinance|claim|denials|treasury|admin] ...";

    private final LoanService loans;
    private final TreasuryService treasury;
    private final LoanGui gui;

    public LoanCommand(LoanService loans, TreasuryService treasury, LoanGui gui) {
        this.loans = loans;
        this.treasury = treasury;
        this.gui = gui;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!loans.isEnabled()) {
            sender.sendMessage(TextUtil.warn("Loans are disabled (treasury not configured/enabled)."));
            return true;
        }
        // An empty sub means no arguments, which opens the GUI below.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        try {
            if (sub.equals("admin")) {
                if (!sender.hasPermission(ADMIN)) sender.sendMessage(TextUtil.warn("No permission."));
                else admin(sender, args);
                return true;
            }
            if (!(sender instanceof Player p)) {
                sender.sendMessage("Players only.");
                return true;
            }
            switch (sub) {
                case "" -> gui.open(p);
                case "apply" -> {
                    // A missing argument throws ArrayIndexOutOfBoundsException, and a bad number
                    // throws NumberFormatException, a subclass of IllegalArgumentException. Both
                    // land in the catch, which prints the apply usage.
                    String kind = args[1].toLowerCase(Locale.ROOT);
                    long principal = cents(args[2]);
                    int term = Integer.parseInt(args[3]);
                    String err = switch (kind) {
                        case "unsecured" -> loans.applyUnsecured(p, principal, term);
                        // Only securedcash reads a fifth argument, the cash collateral in dollars.
                        case "securedcash" -> loans.applySecuredCash(p, principal, term, cents(args[4]));
                        case "secureditem" -> loans.applySecuredItem(p, principal, term);
                        default -> throw new IllegalArgumentException();
                    };
                    // Every non-null result is recorded as a denial, so /loan denials can list it
                    // later.
                    if (err != null) loans.recordDenial(p.getUniqueId(), err);
                    reply(p, err, "Loan approved and funded.");
                }
                case "list" -> {
                    List<LoanService.Loan> list = loans.loansFor(p.getUniqueId());
                    p.sendMessage(TextUtil.info(list.isEmpty() ? "You have no loans." : "Your loans:"));
                    for (LoanService.Loan l : list) {
                        // nextDueAt is read as epoch milliseconds.
                        p.sendMessage(TextUtil.info(l.id() + " | " + l.type() + " | " + l.status() + " | rem=" + fmt(l.remainingCents()) + " | due=" + new Date(l.nextDueAt())));
                    }
                }
                case "info" -> {
                    LoanService.Loan l = loans.getLoan(UUID.fromString(args[1]));
                    // An id owned by someone else answers the same as an unknown id, unless the
                    // sender is an admin.
                    if (l == null || (!l.borrower().equals(p.getUniqueId()) && !p.hasPermission(ADMIN))) {
                        p.sendMessage(TextUtil.warn("Loan not found."));
                        return true;
                    }
                    p.sendMessage(TextUtil.info("Loan " + l.id()));
                    p.sendMessage(TextUtil.info("Type=" + l.type() + " | Status=" + l.status() + " | Principal=" + fmt(l.principalCents()) + " | Total due=" + fmt(l.totalDueCents()) + " | Remaining=" + fmt(l.remainingCents())));
                    // aprPpm is parts per million, so dividing by 10000 gives percent: 125000 ppm
                    // shows as "12.50%".
                    p.sendMessage(TextUtil.info("APR=" + String.format(Locale.ROOT, "%.2f%%", l.aprPpm() / 10000.0) + " | Term=" + l.termDays() + "d | Installments=" + l.installmentsPaid() + "/" + l.installmentsTotal() + " of " + fmt(l.installmentCents())));
                    p.sendMessage(TextUtil.info("Next due=" + new Date(l.nextDueAt()) + " | Grace until=" + new Date(l.graceUntil())));
                    if (l.collateralCashCents() > 0 || l.collateralMaterial() != null) {
                        p.sendMessage(TextUtil.info("Collateral: cash=" + fmt(l.collateralCashCents()) + ", item=" + (l.collateralMaterial() == null ? "-" : l.collateralMaterial()) + (l.collateralSeized() ? " (seized)" : "")));
                    }
                }
                case "repay" -> {
                    // "all" (any case) sends an amount of 0 with the all flag set; any other word
                    // must parse as dollars.
                    boolean all = args[2].equalsIgnoreCase("all");
                    reply(p, loans.repay(p, UUID.fromString(args[1]), all ? 0 : cents(args[2]), all), "Payment applied.");
                }
                // The installment count is optional; installments() passes null when it is left
                // out.
                case "plan" -> reply(p, loans.setPaymentPlan(p, UUID.fromString(args[1]), Integer.parseInt(args[2]), installments(args)), "Payment plan set.");
                case "refinance" -> reply(p, loans.refinance(p, UUID.fromString(args[1]), Integer.parseInt(args[2]), installments(args)), "Loan refinanced.");
                case "claim" -> reply(p, loans.claimCollateral(p, UUID.fromString(args[1])), "Collateral returned.");
                case "denials" -> {
                    List<String> reasons = loans.lastDenialReasons(p.getUniqueId(), 10);
                    p.sendMessage(TextUtil.info(reasons.isEmpty() ? "No loan denials recorded." : "Recent loan denials:"));
                    reasons.forEach(r -> p.sendMessage(TextUtil.info(" - " + r)));
                }
                case "treasury" -> p.sendMessage(TextUtil.info("Treasury: balance=" + fmt(treasury.balanceCents()) + " | spendable liquidity=" + fmt(treasury.spendableLiquidityCents())));
                default -> p.sendMessage(TextUtil.info(USAGE));
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            sender.sendMessage(TextUtil.warn(usage(sub, args)));
        }
        return true;
    }

    /**
     * args[1] is read unchecked. For "/loan admin" alone this throws inside onCommand's try, and
     * since sub is "admin" the caller prints the admin usage.
     */
    private void admin(CommandSender s, String[] args) {
        String mode = args[1].toLowerCase(Locale.ROOT);
        if (mode.equals("list")) {
            // Open loans are the default; only the word "all" lists every loan. "/loan admin list"
            // shows 20 open loans, and "/loan admin list all 5" shows 5 of all loans.
            boolean open = args.length < 3 || !args[2].equalsIgnoreCase("all");
            int n = args.length >= 4 ? Integer.parseInt(args[3]) : 20;
            List<LoanService.Loan> list = open ? loans.listOpenLoans(n) : loans.listAllLoans(n);
            s.sendMessage(TextUtil.info(list.isEmpty() ? "No loans." : (open ? "Open" : "All") + " loans:"));
            for (LoanService.Loan l : list) {
                String who = Bukkit.getOfflinePlayer(l.borrower()).getName();
                // When the server has no name for the borrower, the first 8 characters of the
                // borrower's UUID stand in.
                s.sendMessage(TextUtil.info(l.id() + " | " + (who == null ? l.borrower().toString().substring(0, 8) : who) + " | " + l.type() + " | " + l.status() + " | rem=" + fmt(l.remainingCents()) + " | due=" + new Date(l.nextDueAt())));
            }
            return;
        }
        // The id is parsed before the mode is checked, so an unknown mode or a bad id both end in
        // the admin usage.
        UUID id = UUID.fromString(args[2]);
        switch (mode) {
            case "forcepay", "forgive" -> {
                boolean all = args[3].equalsIgnoreCase("all");
                long amt = all ? 0 : cents(args[3]);
                // The note is every word after the amount; with nothing there, copyOfRange returns
                // an empty array and the note is "".
                String note = String.join(" ", Arrays.copyOfRange(args, 4, args.length));
                reply(s, mode.equals("forcepay") ? loans.adminForcePay(id, amt, all, note) : loans.adminForgive(id, amt, all, note),
                        mode.equals("forcepay") ? "Force-payment applied." : "Amount forgiven.");
            }
            // For default and close the note starts one argument earlier, since these take no
            // amount.
            case "default" -> reply(s, loans.adminDefault(id, String.join(" ", Arrays.copyOfRange(args, 3, args.length))), "Loan marked defaulted.");
            case "close" -> reply(s, loans.adminClose(id, String.join(" ", Arrays.copyOfRange(args, 3, args.length))), "Loan closed as paid.");
            default -> throw new IllegalArgumentException();
        }
    }

    /**
     * Integer.valueOf throws NumberFormatException on a non-number, which onCommand turns into the
     * plan or refinance usage.
     */
    private static Integer installments(String[] args) {
        return args.length >= 4 ? Integer.valueOf(args[3]) : null;
    }

    private static String usage(String sub, String[] args) {
        return switch (sub) {
            case "apply" -> "Usage: /loan apply <unsecured|secureditem> <principal$> <termDays> | /loan apply securedcash <principal$> <termDays> <collateral$>";
            case "info", "claim" -> "Usage: /loan " + sub + " <loanId>";
            case "repay" -> "Usage: /loan repay <loanId> <amount$|all>";
            case "plan", "refinance" -> "Usage: /loan " + sub + " <loanId> <termDays> [installments]";
            case "admin" -> "Usage: /loan admin list [all|open] [n] | forcepay|forgive <loanId> <amount$|all> [note] | default|close <loanId> [note]";
            default -> USAGE;
        };
    }

    /**
     * There are three outcomes: null shows okText, a SUCCESS text is shown as success, and any
     * other text is shown as a warning.
     */
    static void reply(CommandSender s, String result, String okText) {
        s.sendMessage(result == null ? TextUtil.ok(okText) : SUCCESS.contains(result) ? TextUtil.ok(result) : TextUtil.warn(result));
    }

    /** Dollars to cents like CompanyCommand: "$1.50" gives 150; throws NumberFormatException on a non-number. */
    static long cents(String s) {
        // Double.parseDouble also accepts forms such as "1e3", which gives 100000 cents.
        // Math.round then rounds to the nearest cent.
        return Math.round(Double.parseDouble(s.replace("$", "").trim()) * 100.0);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark: 12345 gives "$123.45".
     */
    static String fmt(long cents) {
        return String.format(Locale.ROOT, "$%.2f", cents / 100.0);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 0) return List.of();
        String a0 = args[0].toLowerCase(Locale.ROOT);
        boolean admin = sender.hasPermission(ADMIN);
        List<String> out = List.of();
        if (args.length == 1) {
            // Only senders with the admin permission are offered "admin".
            out = admin ? List.of("apply", "list", "info", "repay", "plan", "refinance", "claim", "denials", "treasury", "admin")
                    : List.of("apply", "list", "info", "repay", "plan", "refinance", "claim", "denials", "treasury");
        } else if (a0.equals("apply") && args.length == 2) {
            out = List.of("unsecured", "securedcash", "secureditem");
        } else if (List.of("info", "repay", "plan", "refinance", "claim").contains(a0) && args.length == 2 && sender instanceof Player p) {
            out = loans.loansFor(p.getUniqueId()).stream().map(l -> l.id().toString()).toList();
        } else if (a0.equals("repay") && args.length == 3) {
            out = List.of("all");
        } else if (a0.equals("admin") && admin) {
            // args[1] exists here, because zero and one argument are handled above.
            String mode = args[1].toLowerCase(Locale.ROOT);
            if (args.length == 2) out = List.of("list", "forcepay", "forgive", "default", "close");
            else if (mode.equals("list") && args.length == 3) out = List.of("all", "open");
            else if (!mode.equals("list") && args.length == 3) out = loans.listAllLoans(100).stream().map(l -> l.id().toString()).toList();
            else if ((mode.equals("forcepay") || mode.equals("forgive")) && args.length == 4) out = List.of("all");
        }
        // UUID.toString is lowercase, so lowercasing the typed word lets "ABC" match an id that
        // starts with "abc".
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        return out.stream().filter(s -> s.startsWith(last)).toList();
    }
}
