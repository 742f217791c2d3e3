/*
 * Handles the /company command and its tab completion for players. It turns argument tokens into
 * calls on CompanyService and prints each result as a TextUtil chat message. onCommand turns away
 * non-players and claims queued refunds. It then dispatches on the first token, and nested
 * switches handle the bank and loan modes. For each mutating call, a null result is treated as
 * success and any other string is shown as the warning text. Amounts are parsed leniently, so bad
 * input reaches the service as a caller-chosen default such as -1 or 0. The GUI is optional; when
 * it is null, chat text stands in for it.
 */
package com.example.emeraldstandard.company;

import com.example.emeraldstandard.loan.LoanService;
import com.example.emeraldstandard.util.TextUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class CompanyCommand implements CommandExecutor, TabCompleter {

    /**
     * Service that owns all company, bank, proposal and loan state; this class only reads and
     * forwards to it.
     */
    private final CompanyService companies;
    /**
     * May be null, which is why every use below is guarded and has a chat fallback.
     */
    private final CompanyGui gui;

    public CompanyCommand(CompanyService companies, CompanyGui gui) {
        this.companies = companies;
        this.gui = gui;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern variable p is bound only for players; console or command-block senders get a
        // plain reply and nothing else runs.
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Players only.");
            return true;
        }

        // Runs before any argument checks, so every player invocation claims queued refunds, even
        // a bare /company or one that ends in a usage warning.
        companies.claimQueuedRefunds(p);

        if (args.length == 0) {
            if (gui != null) {
                gui.openMain(p);
            } else {
                p.sendMessage(TextUtil.info("Company: /company create|list|info|bank|loan|directors|propose|vote|cancel|proposal status"));
            }
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        // Every branch returns true, even on bad input, so Bukkit never falls back to printing the
        // command's own usage text; usage help is always sent from here instead.
        switch (sub) {
            case "gui" -> {
                if (gui != null) {
                    gui.openMain(p);
                } else {
                    p.sendMessage(TextUtil.warn("Company GUI unavailable."));
                }
                return true;
            }
            case "create" -> {
                if (args.length < 2) {
                    p.sendMessage(TextUtil.warn("Usage: /company create <name>"));
                    return true;
                }
                String err = companies.createLtd(p, args[1]);
                // The cost quoted in the success text is written here and not read from the
                // service, so it stays the same whatever createLtd actually charges.
                p.sendMessage(err == null ? TextUtil.ok("Created Ltd company (cost 15 emeralds).") : TextUtil.warn(err));
                return true;
            }
            case "list" -> {
                var names = companies.listCompanyNames();
                p.sendMessage(names.isEmpty() ? TextUtil.warn("No companies found.") : TextUtil.info("Companies: " + String.join(", ", names)));
                return true;
            }
            case "info" -> {
                if (args.length < 2) {
                    p.sendMessage(TextUtil.warn("Usage: /company info <name>"));
                    return true;
                }
                CompanyService.Company c = companies.findByName(args[1]);
                if (c == null) {
                    p.sendMessage(TextUtil.warn("Company not found."));
                    return true;
                }
                p.sendMessage(TextUtil.info("Company " + c.name() + " (Ltd)"));
                p.sendMessage(TextUtil.info("Owner: " + CompanyService.prettyPlayer(c.owner())));
                p.sendMessage(TextUtil.info("Bank account UUID: " + c.bankAccount()));
                // A null view means no balance could be produced, and the info output then simply
                // omits the balance line rather than failing.
                CompanyService.BankBalanceView bank = companies.bankBalance(c);
                if (bank != null) {
                    p.sendMessage(TextUtil.info("Company bank balance: notes=" + fmt(bank.notesCents()) + ", emeralds=" + bank.emeralds()));
                }
                p.sendMessage(TextUtil.info("Directors: " + companies.directors(c.id()).stream().map(CompanyService::prettyPlayer).toList()));
                p.sendMessage(TextUtil.info("Flags: lenderAgency=" + c.lenderAgency() + ", bank=" + c.bank()));
                // Checks both proposal kinds in turn and prints a line only for those with an open
                // proposal, so a company with none shows no proposal lines.
                for (String action : List.of("LENDER", "BANK")) {
                    CompanyService.Proposal proposal = companies.openProposal(c.id(), action);
                    if (proposal != null) {
                        p.sendMessage(TextUtil.info("Open " + action + " proposal votes=" + companies.voteCounts(proposal.id()) + ", " + companies.proposalFundingSummary(proposal)));
                    }
                }
                return true;
            }
            case "directors" -> {
                if (args.length < 3) {
                    p.sendMessage(TextUtil.warn("Usage: /company directors <company> <list|add|remove> [player]"));
                    return true;
                }
                String comp = args[1];
                String mode = args[2].toLowerCase(Locale.ROOT);
                // The list mode needs only the company, so it is handled before the stricter
                // four-argument check that add and remove require.
                if (mode.equals("list")) {
                    CompanyService.Company c = companies.findByName(comp);
                    if (c == null) {
                        p.sendMessage(TextUtil.warn("Company not found."));
                        return true;
                    }
                    p.sendMessage(TextUtil.info("Directors: " + companies.directors(c.id()).stream().map(CompanyService::prettyPlayer).toList()));
                    return true;
                }
                if (args.length < 4) {
                    p.sendMessage(TextUtil.warn("Usage: /company directors <company> <add|remove> <player>"));
                    return true;
                }
                // Looks the player up by name, which works for players who are not online.
                OfflinePlayer off = Bukkit.getOfflinePlayer(args[3]);
                // Only the exact mode "add" calls addDirector; any other third token that reaches
                // this line, not just "remove", is passed to removeDirector.
                String err = mode.equals("add") ? companies.addDirector(p, comp, off) : companies.removeDirector(p, comp, off);
                p.sendMessage(err == null ? TextUtil.ok("Directors updated.") : TextUtil.warn(err));
                return true;
            }
            case "propose" -> {
                if (args.length < 3) {
                    p.sendMessage(TextUtil.warn("Usage: /company propose <company> <lender|bank>"));
                    return true;
                }
                String err = companies.propose(p, args[1], args[2]);
                p.sendMessage(err == null ? TextUtil.ok("Proposal opened (and your YES vote was cast).") : TextUtil.warn(err));
                return true;
            }
            case "vote" -> {
                if (args.length < 4) {
                    p.sendMessage(TextUtil.warn("Usage: /company vote <company> <lender|bank> <yes|no>"));
                    return true;
                }
                // Only "yes" or "y" in any case counts as a yes vote; every other token, including
                // a typo, is recorded as a no.
                boolean yes = args[3].equalsIgnoreCase("yes") || args[3].equalsIgnoreCase("y");
                String err = companies.castVote(p, args[1], args[2], yes);
                p.sendMessage(err == null ? TextUtil.ok("Vote recorded.") : TextUtil.warn(err));
                return true;
            }
            case "cancel" -> {
                if (args.length < 3) {
                    p.sendMessage(TextUtil.warn("Usage: /company cancel <company> <lender|bank>"));
                    return true;
                }
                String err = companies.cancelProposal(p, args[1], args[2]);
                p.sendMessage(err == null ? TextUtil.ok("Proposal cancelled. Any escrowed emeralds were refunded/queued.") : TextUtil.warn(err));
                return true;
            }
            case "proposal" -> {
                // The company and action sit one position later than in the other subcommands
                // because "status" occupies args[1]: the layout is proposal status <company>
                // <action>.
                if (args.length >= 2 && args[1].equalsIgnoreCase("status")) {
                    if (args.length < 4) {
                        p.sendMessage(TextUtil.warn("Usage: /company proposal status <company> <lender|bank>"));
                        return true;
                    }
                    // When the GUI exists, it takes over entirely and the chat breakdown below is
                    // never printed.
                    if (gui != null) {
                        gui.openProposalStatus(p, args[2], args[3]);
                        return true;
                    }
                    CompanyService.ProposalStatusView view = companies.proposalStatusView(args[2], args[3]);
                    // A null view covers both an unknown company and a company with no open
                    // proposal of that kind; both get the same message.
                    if (view == null) {
                        p.sendMessage(TextUtil.warn("No open proposal found for that company/action."));
                        return true;
                    }
                    p.sendMessage(TextUtil.info("Proposal status: " + view.company().name() + " " + view.proposal().kind() + " (OPEN)"));
                    p.sendMessage(TextUtil.info("Votes: YES=" + view.yesVotes() + ", NO=" + view.noVotes() + " | Majority needed=" + view.majorityRequired() + " of " + view.directors()));
                    p.sendMessage(TextUtil.info("Funding: " + view.escrowedEmeralds() + "/" + view.costEmeralds() + " emeralds | Remaining=" + view.remainingEmeralds() + " | Online directors pool now=" + view.onlineActiveDirectorEmeralds()));
                    CompanyService.BankBalanceView bankView = companies.bankBalance(view.company());
                    if (bankView != null) {
                        p.sendMessage(TextUtil.info("Proposal target company bank: notes=" + fmt(bankView.notesCents()) + ", emeralds=" + bankView.emeralds()));
                    }
                    p.sendMessage(TextUtil.info("Directors (vote | escrow | online inv emeralds):"));
                    // One line per director, with online or offline status, vote, escrowed
                    // emeralds and current inventory emeralds, taken straight from the view's
                    // breakdown rows.
                    for (CompanyService.ProposalDirectorFunding row : view.directorsBreakdown()) {
                        String onlineTag = row.online() ? "online" : "offline";
                        p.sendMessage(TextUtil.info(" - " + row.directorName() + " [" + onlineTag + "] vote=" + row.vote() + ", escrow=" + row.escrowedEmeralds() + ", inv=" + row.onlineEmeralds()));
                    }
                    return true;
                }
                p.sendMessage(TextUtil.warn("Usage: /company proposal status <company> <lender|bank>"));
                return true;
            }
            case "bank" -> {
                if (args.length < 2) {
                    p.sendMessage(TextUtil.warn("Usage: /company bank <company> [view|depositem|withdrawem|depositnotes|withdrawnotes|converteton|convertnote|pay|ledger] ..."));
                    return true;
                }
                String company = args[1];
                // With no third token, the mode defaults to view, so /company bank <company> shows
                // the balance.
                String mode = args.length >= 3 ? args[2].toLowerCase(Locale.ROOT) : "view";

                if (mode.equals("view")) {
                    CompanyService.Company c = companies.findByName(company);
                    if (c == null) {
                        p.sendMessage(TextUtil.warn("Company not found."));
                        return true;
                    }
                    CompanyService.BankBalanceView bank = companies.bankBalance(c);
                    if (bank == null) {
                        p.sendMessage(TextUtil.warn("Company bank unavailable."));
                        return true;
                    }
                    p.sendMessage(TextUtil.info("Company bank for " + c.name() + ": notes=" + fmt(bank.notesCents()) + ", emeralds=" + bank.emeralds()));
                    p.sendMessage(TextUtil.info("Use /company bank " + c.name() + " ledger to view recent entries."));
                    return true;
                }

                // Arrow-style cases do not fall through; each mode runs alone and then reaches the
                // shared return after the switch, unless it returns early itself.
                switch (mode) {
                    case "depositem" -> {
                        // depositem does not demand an amount: a missing or unparsable amount
                        // reaches the service as -1, leaving rejection to bankDepositEmeralds.
                        int amt = args.length >= 4 ? parseInt(args[3], -1) : -1;
                        String err = companies.bankDepositEmeralds(p, company, amt);
                        p.sendMessage(err == null ? TextUtil.ok("Company emerald deposit complete.") : TextUtil.warn(err));
                    }
                    case "withdrawem" -> {
                        if (args.length < 4) {
                            p.sendMessage(TextUtil.warn("Usage: /company bank <company> withdrawem <amount>"));
                            return true;
                        }
                        // Here the argument is required, but an unparsable amount becomes 0 rather
                        // than -1 before reaching the service.
                        String err = companies.bankWithdrawEmeralds(p, company, parseInt(args[3], 0));
                        p.sendMessage(err == null ? TextUtil.ok("Company emerald withdrawal complete.") : TextUtil.warn(err));
                    }
                    case "depositnotes" -> {
                        // Same pattern as depositem, using cents: a missing or bad amount is sent
                        // as -1.
                        long cents = args.length >= 4 ? parseMoneyToCents(args[3], -1L) : -1L;
                        String err = companies.bankDepositNotes(p, company, cents);
                        p.sendMessage(err == null ? TextUtil.ok("Company notes deposit complete.") : TextUtil.warn(err));
                    }
                    case "withdrawnotes" -> {
                        if (args.length < 4) {
                            p.sendMessage(TextUtil.warn("Usage: /company bank <company> withdrawnotes <amount>"));
                            return true;
                        }
                        String err = companies.bankWithdrawNotes(p, company, parseMoneyToCents(args[3], 0L));
                        p.sendMessage(err == null ? TextUtil.ok("Company notes withdrawal complete.") : TextUtil.warn(err));
                    }
                    case "converteton" -> {
                        if (args.length < 4) {
                            p.sendMessage(TextUtil.warn("Usage: /company bank <company> converteton <emeralds>"));
                            return true;
                        }
                        String err = companies.bankConvertEmeraldsToNotes(p, company, parseInt(args[3], 0));
                        p.sendMessage(err == null ? TextUtil.ok("Converted company emeralds to notes.") : TextUtil.warn(err));
                    }
                    case "convertnote" -> {
                        if (args.length < 4) {
                            p.sendMessage(TextUtil.warn("Usage: /company bank <company> convertnote <emeralds>"));
                            return true;
                        }
                        String err = companies.bankConvertNotesToEmeralds(p, company, parseInt(args[3], 0));
                        p.sendMessage(err == null ? TextUtil.ok("Converted company notes to emeralds.") : TextUtil.warn(err));
                    }
                    case "pay" -> {
                        if (args.length < 5) {
                            p.sendMessage(TextUtil.warn("Usage: /company bank <company> pay <player> <amount> [note...]"));
                            return true;
                        }
                        OfflinePlayer off = Bukkit.getOfflinePlayer(args[3]);
                        // Text that is not a number becomes 0 cents, so "abc" sends a zero payout
                        // request that the service must reject or accept.
                        long cents = parseMoneyToCents(args[4], 0L);
                        // Every token from the sixth onward is joined with single spaces into the
                        // note; with exactly five tokens the note is empty.
                        String note = args.length >= 6 ? String.join(" ", Arrays.copyOfRange(args, 5, args.length)) : "";
                        String err = companies.bankPayNotesToPlayer(p, company, off, cents, note);
                        p.sendMessage(err == null ? TextUtil.ok("Company payout sent.") : TextUtil.warn(err));
                    }
                    case "ledger" -> {
                        // The limit is clamped to 1..50 with a default of 10: "200" gives 50, "0"
                        // or "-3" gives 1, and "abc" falls back to 10.
                        int lim = args.length >= 4 ? Math.max(1, Math.min(50, parseInt(args[3], 10))) : 10;
                        List<CompanyService.CompanyBankLedgerRow> rows = companies.bankLedger(company, lim);
                        if (rows.isEmpty()) {
                            p.sendMessage(TextUtil.info("No company bank ledger entries."));
                            return true;
                        }
                        p.sendMessage(TextUtil.info("Recent company bank ledger entries:"));
                        for (CompanyService.CompanyBankLedgerRow r : rows) {
                            // Each row shows its timestamp as a Date, the signed emerald and note
                            // deltas, and the actor cut to its first 8 characters (or "-" when
                            // null or blank). The note is added only when it is non-blank.
                            p.sendMessage(TextUtil.info(" - " + new Date(r.ts()) + " | " + r.kind() + " | e=" + r.emeraldsDelta() + " | n=" + fmt(r.notesDeltaCents()) + " | actor=" + (r.actor() == null || r.actor().isBlank() ? "-" : r.actor().substring(0, Math.min(8, r.actor().length()))) + (r.note() == null || r.note().isBlank() ? "" : " | " + r.note())));
                        }
                    }
                    default -> p.sendMessage(TextUtil.warn("Usage: /company bank <company> [view|depositem|withdrawem|depositnotes|withdrawnotes|converteton|convertnote|pay|ledger] ..."));
                }
                return true;
            }
            case "loan" -> {
                if (args.length < 3) {
                    p.sendMessage(TextUtil.warn("Usage: /company loan <company> <list|info|apply|repay> ..."));
                    return true;
                }
                String company = args[1];
                String mode = args[2].toLowerCase(Locale.ROOT);
                switch (mode) {
                    case "list" -> {
                        // The list uses the raw company argument; this class does no existence
                        // check, so an unknown name shows whatever the service returns, for
                        // example the empty-list message.
                        List<LoanService.Loan> list = companies.companyLoans(company);
                        if (list.isEmpty()) {
                            p.sendMessage(TextUtil.info("No company loans found."));
                            return true;
                        }
                        p.sendMessage(TextUtil.info("Company loans for " + company + ":"));
                        // At most 25 loans are shown, each with only the first 8 characters of its
                        // UUID. The info and repay modes need the full UUID, so the shortened ID
                        // printed here is not accepted there as typed.
                        for (LoanService.Loan l : list.stream().limit(25).toList()) {
                            p.sendMessage(TextUtil.info(l.id().toString().substring(0, 8) + " | " + l.type() + " | " + l.status() + " | rem=" + fmt(l.remainingCents()) + " | due=" + new Date(l.nextDueAt())));
                        }
                    }
                    case "info" -> {
                        if (args.length < 4) {
                            p.sendMessage(TextUtil.warn("Usage: /company loan <company> info <loanId>"));
                            return true;
                        }
                        UUID id;
                        try {
                            // UUID.fromString throws on malformed text, which is turned into a
                            // warning here rather than propagating.
                            id = UUID.fromString(args[3]);
                        } catch (Exception e) {
                            p.sendMessage(TextUtil.warn("Loan ID must be full UUID."));
                            return true;
                        }
                        List<LoanService.Loan> list = companies.companyLoans(company);
                        // The search is only within this company's loans, so a valid loan ID that
                        // belongs to another borrower reports as not found.
                        LoanService.Loan loan = list.stream().filter(x -> x.id().equals(id)).findFirst().orElse(null);
                        if (loan == null) {
                            p.sendMessage(TextUtil.warn("Company loan not found."));
                            return true;
                        }
                        p.sendMessage(TextUtil.info("Company Loan " + id));
                        p.sendMessage(TextUtil.info("Type=" + loan.type() + " | Status=" + loan.status() + " | Principal=" + fmt(loan.principalCents()) + " | Remaining=" + fmt(loan.remainingCents())));
                        // aprPpm is parts per million, so dividing by 10000 gives a percentage:
                        // 125000 ppm becomes 12.5 and prints as 12.50%.
                        p.sendMessage(TextUtil.info("APR=" + String.format(Locale.ROOT, "%.2f%%", loan.aprPpm() / 10000.0) + " | Term=" + loan.termDays() + "d | Installments=" + loan.installmentsPaid() + "/" + loan.installmentsTotal()));
                    }
                    case "apply" -> {
                        if (args.length < 6) {
                            p.sendMessage(TextUtil.warn("Usage: /company loan <company> apply <unsecured|securedcash> <principal> <termDays> [cashCollateral]"));
                            return true;
                        }
                        String kind = args[3].toLowerCase(Locale.ROOT);
                        // The principal and term both use -1 as the parse-failure value, so a bad
                        // number still reaches the service and is judged there.
                        long principal = parseMoneyToCents(args[4], -1L);
                        int term = parseInt(args[5], -1);
                        String err;
                        if (kind.equals("unsecured")) {
                            err = companies.companyLoanApplyUnsecured(p, company, principal, term);
                        } else if (kind.equals("securedcash")) {
                            if (args.length < 7) {
                                p.sendMessage(TextUtil.warn("Usage: /company loan <company> apply securedcash <principal> <termDays> <cashCollateral>"));
                                return true;
                            }
                            // Collateral is required only for securedcash, so the argument count
                            // is checked a second time inside this branch.
                            long coll = parseMoneyToCents(args[6], -1L);
                            err = companies.companyLoanApplySecuredCash(p, company, principal, term, coll);
                        } else {
                            p.sendMessage(TextUtil.warn("Supported company loan modes: unsecured, securedcash"));
                            return true;
                        }
                        p.sendMessage(err == null ? TextUtil.ok("Company loan approved and funded.") : TextUtil.warn(err));
                    }
                    case "repay" -> {
                        if (args.length < 5) {
                            p.sendMessage(TextUtil.warn("Usage: /company loan <company> repay <loanId> <amount|all>"));
                            return true;
                        }
                        UUID id;
                        try {
                            id = UUID.fromString(args[3]);
                        } catch (Exception e) {
                            p.sendMessage(TextUtil.warn("Loan ID must be full UUID."));
                            return true;
                        }
                        boolean all = args[4].equalsIgnoreCase("all");
                        // With "all", the amount is passed as 0 alongside the all flag; otherwise
                        // a bad amount becomes -1.
                        long amt = all ? 0L : parseMoneyToCents(args[4], -1L);
                        String err = companies.companyLoanRepay(p, company, id, amt, all);
                        p.sendMessage(err == null ? TextUtil.ok("Company loan payment applied.") : TextUtil.warn(err));
                    }
                    default -> p.sendMessage(TextUtil.warn("Usage: /company loan <company> <list|info|apply|repay> ..."));
                }
                return true;
            }
            default -> {
                p.sendMessage(TextUtil.info("Company: /company create|list|info|bank|loan|directors|propose|vote|cancel|proposal status"));
                return true;
            }
        }
    }

    /**
     * Trims before parsing, so " 12 " gives 12. Any failure, including a decimal like "1.5" or an
     * out-of-range value, returns the given default instead of throwing.
     */
    private static int parseInt(String s, int d) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return d;
        }
    }

    /**
     * Strips every "$" and parses as a double, then rounds to whole cents: "$2.50" gives 250 and
     * "-5" gives -500. Exponent forms are accepted too, so "1e3" gives 100000. Negative values are
     * not rejected here. Math.round caps values far too large for a long at Long.MAX_VALUE.
     */
    private static long parseMoneyToCents(String s, long d) {
        try {
            double dollars = Double.parseDouble(s.replace("$", "").trim());
            return Math.round(dollars * 100.0);
        } catch (Exception e) {
            return d;
        }
    }

    /**
     * Divides by 100 and shows exactly two decimals with a leading "$": 1234 prints as $12.34, and
     * -50 prints as $-0.50.
     */
    private static String fmt(long cents) {
        return String.format(Locale.ROOT, "$%.2f", cents / 100.0);
    }

    /**
     * Suggestions depend only on the argument position and earlier tokens; none of the returned
     * lists is filtered by what the player has typed so far in the current token.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return List.of("gui", "create", "list", "info", "bank", "loan", "directors", "propose", "vote", "cancel", "proposal");
        }
        // "proposal" is left out of this list because its second token is "status", not a company
        // name; the later check for proposal handles it.
        if (args.length == 2 && List.of("info", "bank", "loan", "directors", "propose", "vote", "cancel").contains(args[0].toLowerCase(Locale.ROOT))) {
            return companies.listCompanyNames();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("directors")) {
            return List.of("list", "add", "remove");
        }
        // The third token of propose, vote and cancel is always the proposal kind, so it gets the
        // same two choices.
        if (args.length == 3 && (args[0].equalsIgnoreCase("propose") || args[0].equalsIgnoreCase("vote") || args[0].equalsIgnoreCase("cancel"))) {
            return List.of("lender", "bank");
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("vote")) {
            return List.of("yes", "no");
        }
        // These three checks follow the shifted layout of proposal status, with the company at
        // position 3 and the kind at position 4.
        if (args.length == 2 && args[0].equalsIgnoreCase("proposal")) return List.of("status");
        if (args.length == 3 && args[0].equalsIgnoreCase("proposal") && args[1].equalsIgnoreCase("status")) return companies.listCompanyNames();
        if (args.length == 4 && args[0].equalsIgnoreCase("proposal") && args[1].equalsIgnoreCase("status")) return List.of("lender", "bank");
        if (args.length == 3 && args[0].equalsIgnoreCase("bank")) {
            return List.of("view", "depositem", "withdrawem", "depositnotes", "withdrawnotes", "converteton", "convertnote", "pay", "ledger");
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("loan")) {
            return List.of("list", "info", "apply", "repay");
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("loan") && args[2].equalsIgnoreCase("apply")) {
            return List.of("unsecured", "securedcash");
        }
        // Positions with no suggestions get an empty list.
        return List.of();
    }
}
