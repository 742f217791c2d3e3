/*
 * Tests the loan system through TestServer commands and direct loan.db access. It covers applying
 * in each form, denials, listings and info, repayment, rescheduling, admin actions, the loan
 * screen, company loans, pricing, risk caps, and the timed job that debits due payments, marks
 * loans late and defaults them. The start helper switches on and funds the treasury. ids pulls
 * loan UUIDs out of command output in order. sql reads or rewrites loan rows, mostly to move due
 * and grace times into the past before ticking. The database keeps cents and apr_ppm, while chat
 * shows dollars and percentages.
 */
package com.example.emeraldstandard.loan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.TestServer;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoanJobsTest {
    /**
     * Matches a 36-character lowercase UUID: 8 hex digits, then 27 characters of hex digits and
     * dashes.
     */
    private static final Pattern ID = Pattern.compile("[0-9a-f]{8}-[0-9a-f-]{27}");

    @TempDir
    Path dir;

    /** Loans on, a treasury of $5000, Alice an operator, Bob with score 700 (limit $50 unsecured). */
    private TestServer start(String... more) {
        // Loans need the treasury account, the treasury and minting on, so that the console can
        // mint the $5000.
        List<String> cfg = new ArrayList<>(List.of("economy.treasuryAccount=00000000-0000-0000-0000-0000000000aa",
                "treasury.enabled=true", "treasury.minting.enabled=true", "loans.enabled=true"));
        cfg.addAll(List.of(more));
        TestServer s = TestServer.start(dir, cfg.toArray(String[]::new));
        // The score is set through the console, so Bob qualifies for unsecured loans while Alice
        // keeps the default score.
        s.run("join Alice", "op Alice", "join Bob", "console /treasury mint 5000", "console /creditscore set Bob 700");
        return s;
    }

    private static List<String> ids(String out) {
        List<String> ids = new ArrayList<>();
        // Collects every id in order of appearance, so list output order decides each index.
        for (Matcher m = ID.matcher(out); m.find(); ) ids.add(m.group());
        return ids;
    }

    private static String sql(TestServer s, String query) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(s.folder(), "loan.db"))) {
            // Text not starting with SELECT runs as an update and returns its row count as a
            // string. A query returns the first column of the first row, or null if there are no
            // rows.
            if (!query.startsWith("SELECT")) return String.valueOf(c.createStatement().executeUpdate(query));
            ResultSet rs = c.createStatement().executeQuery(query);
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void eachApplyFormFundsALoan() {
        try (TestServer s = start()) {
            String out = s.run("Bob /loan apply unsecured 50 30", "Bob /balance", "Bob /loan apply securedcash 20 14 40",
                    "give Bob EMERALD 64", "hand Bob 0", "Bob /loan apply secureditem $100 30", "inv Bob", "Bob /balance");
            assertEquals(3, out.split("Loan approved and funded.", -1).length - 1, out);
            // Bob's balance goes to 50, then 50 + 20 - 40 = 30, then 130, and the item loan takes
            // every emerald.
            assertTrue(out.contains("[Bob] Balance: $50.00") && out.contains("[Bob] Balance: $130.00") && !out.contains("EMERALD"), out);
            // 5000 - 50 - 20 - 100 + 40 = 4870, so the pledged cash counts toward the treasury
            // balance.
            assertTrue(s.run("Alice /loan treasury").contains("[Alice] Treasury: balance=$4870.00 | spendable liquidity=$4870.00"));
        }
    }

    @Test
    void refusedApplicationsAreKeptAsDenialReasons() {
        try (TestServer s = start()) {
            // Alice's default score is too low for an unsecured loan. 51 is over Bob's limit, $40
            // of cash does not back $30, an empty hand cannot be pledged, and x is not an amount.
            String out = s.run("Alice /loan apply unsecured 30 30", "Bob /loan apply unsecured 51 30",
                    "Bob /loan apply securedcash 30 30 40", "Bob /loan apply secureditem 10 30", "Bob /loan apply unsecured x 30");
            assertTrue(out.contains("[Alice] Unsecured loans require a higher credit score.")
                    && out.contains("[Bob] Requested principal exceeds your unsecured limit.")
                    && out.contains("[Bob] Principal exceeds collateral-backed limit.")
                    && out.contains("[Bob] Hold collateral in your main hand.") && out.contains("[Bob] Usage: /loan apply"), out);
            String denials = s.run("Bob /loan denials");
            // Only the four real refusals are kept; the usage error is not.
            assertEquals(4, denials.lines().count(), denials);
            assertTrue(denials.contains(" - Hold collateral in your main hand.") && denials.contains(" - Requested principal exceeds"), denials);
            // Denials are kept per player.
            assertTrue(s.run("Alice /loan denials").contains(" - Unsecured loans require a higher credit score."));
        }
    }

    @Test
    void listAndInfoShowOnlyOwnLoans() {
        try (TestServer s = start()) {
            String id = ids(s.run("Bob /loan apply unsecured 40 30", "Bob /loan list")).get(0);
            String info = s.run("Bob /loan info " + id);
            // 40 x 11% x 30/365 = $0.36 of interest, so $40.36 is due in four weekly installments
            // of $10.09.
            assertTrue(info.contains("Type=UNSECURED | Status=OPEN | Principal=$40.00 | Total due=$40.36 | Remaining=$40.36")
                    && info.contains("APR=11.00% | Term=30d | Installments=0/4 of $10.09"), info);
            // Carol can neither list nor open Bob's loan. Bob's completion offers the full id from
            // a three-character prefix.
            String other = s.run("join Carol", "Carol /loan list", "Carol /loan info " + id, "tab Bob /loan info " + id.substring(0, 3));
            assertTrue(other.contains("[Carol] You have no loans.") && other.contains("[Carol] Loan not found.")
                    && other.contains("[" + id + "]"), other);
        }
    }

    @Test
    void partialThenFullRepaymentReturnsCashCollateral() {
        try (TestServer s = start()) {
            // Bob's $50 becomes 50 + 20 - 40 = 30. At the 9% secured APR for 14 days the loan owes
            // $20.07.
            String id = ids(s.run("give Bob EMERALD 2", "Bob /bank deposit 2", "Bob /loan apply securedcash 20 14 40", "Bob /loan list")).get(0);
            String part = s.run("Bob /loan repay " + id + " 5", "Bob /loan list");
            // 20.07 - 5 = 15.07 remaining.
            assertTrue(part.contains("[Bob] Payment applied.") && part.contains("OPEN | rem=$15.07"), part);
            String full = s.run("Bob /loan repay " + id + " all", "Bob /balance", "Bob /loan repay " + id + " 1");
            // 30 - 5 - 15.07 = 9.93, plus the $40 collateral returned, makes $49.93. Paying on the
            // settled loan then reports no collateral to claim.
            assertTrue(full.contains("[Bob] Loan repaid in full.") && full.contains("[Bob] Balance: $49.93")
                    && full.contains("[Bob] No collateral to claim."), full);
        }
    }

    @Test
    void planAndRefinanceReschedule() {
        try (TestServer s = start()) {
            String id = ids(s.run("Bob /loan apply unsecured 40 30", "Bob /loan list")).get(0);
            String plan = s.run("Bob /loan plan " + id + " 60", "Bob /loan info " + id);
            // Sixty days give eight weekly installments, and $40.36 / 8 = $5.045 is shown as
            // $5.05.
            assertTrue(plan.contains("[Bob] Payment plan set.") && plan.contains("Term=60d | Installments=0/8 of $5.05"), plan);
            String refi = s.run("Bob /loan refinance " + id + " 90 3", "Bob /loan info " + id, "Alice /loan plan x 30");
            // Refinancing to 90 days in 3 installments makes the remaining total $40.76, at $13.59
            // each. Alice's plan on the bad id x is answered with usage.
            assertTrue(refi.contains("[Bob] Loan refinanced.") && refi.contains("Remaining=$40.76")
                    && refi.contains("Term=90d | Installments=0/3 of $13.59") && refi.contains("[Alice] Usage: /loan plan"), refi);
        }
    }

    @Test
    void collateralIsClaimedAfterAForcedPayoff() {
        try (TestServer s = start()) {
            String id = ids(s.run("give Bob EMERALD 10", "Bob /loan apply secureditem 50 30", "Bob /loan list")).get(0);
            // Item collateral is held until the loan is fully paid.
            assertTrue(s.run("Bob /loan claim " + id).contains("[Bob] Loan is not fully repaid yet."));
            // After the forced payoff, the first claim returns the ten emeralds and the second
            // finds none.
            String out = s.run("Alice /loan admin forcepay " + id + " all", "Bob /loan claim " + id, "inv Bob", "Bob /loan claim " + id);
            assertTrue(out.contains("[Alice] Loan force-paid in full.") && out.contains("[Bob] Collateral returned.")
                    && out.contains("EMERALD x10") && out.contains("[Bob] No collateral to claim."), out);
        }
    }

    @Test
    void adminActionsNeedThePermission() {
        try (TestServer s = start()) {
            // Three identical loans of $25 for 28 days, each owing 25 + 25 x 11% x 28/365 =
            // $25.21.
            List<String> l = ids(s.run("Bob /loan apply unsecured 25 28", "Bob /loan apply unsecured 25 28",
                    "Bob /loan apply unsecured 25 28", "Bob /loan list"));
            String refused = s.run("Bob /loan admin list", "Bob /loan admin close " + l.get(0), "tab Bob /loan a");
            // Bob's admin commands are refused, and completion for "a" offers only apply.
            assertTrue(refused.contains("[Bob] No permission.\n[Bob] No permission.\n[apply]"), refused);
            String out = s.run("Alice /loan admin forcepay " + l.get(0) + " 5 note", "Alice /loan admin forgive " + l.get(0) + " 2",
                    "Alice /loan admin default " + l.get(1) + " gone", "Alice /loan admin close " + l.get(2), "console /loan admin list all");
            assertTrue(out.contains("[Alice] Force-payment applied.\n[Alice] Amount forgiven.\n[Alice] Loan marked defaulted.\n"
                    + "[Alice] Loan closed as paid.\n[CONSOLE] All loans:"), out);
            // 25.21 - 5 forced - 2 forgiven = 18.21 remaining.
            assertTrue(out.contains(l.get(0) + " | Bob | UNSECURED | OPEN | rem=$18.21") && out.contains(l.get(1) + " | Bob | UNSECURED | DEFAULTED")
                    && out.contains(l.get(2) + " | Bob | UNSECURED | PAID | rem=$0.00"), out);
            // Two lines fit a heading and the one loan still open, with the defaulted and closed
            // loans left out.
            assertEquals(2, s.run("Alice /loan admin list open").lines().count());
            assertTrue(s.run("Alice /loan admin forgive " + l.get(0) + " all").contains("[Alice] Loan forgiven/closed."));
        }
    }

    @Test
    void loanScreenRepaysAndApplies() {
        try (TestServer s = start()) {
            s.run("Bob /loan apply unsecured 40 30");
            String screen = s.run("Bob /loan", "screen Bob");
            // Slot 0 shows the loan and slot 49 the treasury, with 5000 - 40 = $4960 spendable.
            assertTrue(screen.contains("Loans\n0: PAPER x1 \"UNSECURED ") && screen.contains("| Remaining: $40.36 |")
                    && screen.contains("49: GOLD_INGOT x1 \"Treasury\" | Spendable liquidity: $4960.00"), screen);
            // Clicking the loan takes an amount from chat, and 10 cuts $40.36 to $30.36.
            String repaid = s.run("click Bob 0", "chat Bob 10", "screen Bob");
            assertTrue(repaid.contains("[Bob] Payment applied.") && repaid.contains("| Remaining: $30.36 |"), repaid);
            // Slot 53 starts an application that reads amount and days from chat, and the new loan
            // appears in slot 1.
            String applied = s.run("click Bob 53", "chat Bob 25 14", "screen Bob");
            assertTrue(applied.contains("[Bob] Loan approved and funded.") && applied.contains("1: PAPER"), applied);
        }
    }

    @Test
    void dueLoansAreDebitedThenGoLateThenDefaultWithNotices() throws SQLException {
        // Auto-debit runs every 10 seconds, which the 200 ticks used later cover.
        try (TestServer s = start("loans.repayment.autoDebit.everySeconds=10")) {
            // Carol withdraws the whole $75 she borrowed, leaving nothing to debit.
            List<String> l = ids(s.run("join Carol", "console /creditscore set Carol 700", "Bob /loan apply unsecured 40 28",
                    "Carol /loan apply unsecured 50 28", "Carol /loan apply unsecured 25 28", "Carol /bank withdraw 3", "Bob /loan list", "Carol /loan list"));
            long now = System.currentTimeMillis();
            // Bob's loan and Carol's first loan fell due a second ago, with a day of grace still
            // left.
            sql(s, "UPDATE loans SET next_due_at=" + (now - 1000) + ", grace_until=" + (now + 86_400_000) + " WHERE id IN ('" + l.get(0) + "','" + l.get(1) + "')");
            // Carol's second loan is due in ten minutes, close enough for a due-soon notice.
            sql(s, "UPDATE loans SET next_due_at=" + (now + 600_000) + " WHERE id='" + l.get(2) + "'");
            String first = s.run("tick 200", "Bob /balance", "Bob /loan list", "Carol /loan list");
            // Bob owes 40 + 40 x 11% x 28/365 = $40.34 in four installments of $10.09. One debit
            // leaves 40 - 10.09 = $29.91 in his balance and $30.25 remaining on the loan.
            assertTrue(first.contains("[Bob] Balance: $29.91") && first.contains("UNSECURED | OPEN | rem=$30.25"), first);
            // Carol's empty balance turns her due loan LATE. She gets both notices, with the id
            // cut to eight characters.
            assertTrue(first.contains("[Carol] [ES] Loan payment due soon (") && first.contains("[Carol] [ES] Missed loan payment: "
                    + l.get(1).substring(0, 8) + ". Loan is now LATE.") && first.contains(l.get(1) + " | UNSECURED | LATE"), first);
            // With grace over, the next sweep must default the late loan.
            sql(s, "UPDATE loans SET grace_until=" + (now - 1000) + " WHERE id='" + l.get(1) + "'");
            String second = s.run("tick 200", "Carol /loan list");
            assertTrue(second.contains("[Carol] [ES] Loan defaulted: " + l.get(1).substring(0, 8)) && second.contains(l.get(1) + " | UNSECURED | DEFAULTED"), second);
        }
    }

    @Test
    void companyLoansApplyListInfoRepay() {
        try (TestServer s = start()) {
            // Alice moves $100 of notes into the company bank to fund the repayments.
            s.run("give Alice EMERALD 19", "Alice /company create Acme", "Alice /bank deposit 4", "Alice /company bank Acme depositnotes 100");
            String out = s.run("Alice /company loan Acme apply unsecured 25 14", "Alice /company loan Acme apply securedcash 20 14 40",
                    "Alice /company loan Acme list");
            assertEquals(2, out.split("Company loan approved and funded.", -1).length - 1, out);
            // The first admin list line containing UNSECURED identifies the company's unsecured
            // loan.
            String id = ids(s.run("Alice /loan admin list").lines().filter(x -> x.contains("UNSECURED")).findFirst().get()).get(0);
            String info = s.run("Alice /company loan Acme info " + id, "Alice /company loan Acme repay " + id + " 5",
                    "Alice /company loan Acme repay " + id + " all", "Alice /company loan Acme list", "Alice /company bank Acme");
            // The company bank held 100 + 25 + 20 - 40 = $105 after both loans, and paying the
            // full $25.13 leaves $79.87.
            assertTrue(info.contains("Type=UNSECURED | Status=OPEN | Principal=$25.00 | Remaining=$25.13")
                    && info.contains("UNSECURED | PAID | rem=$0.00") && info.contains("notes=$79.87"), info);
            // Paid in full, the secured loan's $40 cash collateral goes back to the bank, logged apart from the payment.
            String secured = ids(s.run("Alice /loan admin list").lines().filter(x -> x.contains("SECURED_CASH")).findFirst().get()).get(0);
            String back = s.run("Alice /company loan Acme repay " + secured + " all", "Alice /company bank Acme", "Alice /company bank Acme ledger");
            // 79.87 - 20.09 + 40 = 99.78, with the payment and the collateral logged as separate
            // entries.
            assertTrue(back.contains("notes=$99.78") && back.contains("LOAN_REPAYMENT | e=0 | n=$-20.09")
                    && back.contains("LOAN_COLLATERAL_RETURN | e=0 | n=$40.00"), back);
        }
    }

    @Test
    void withLoansOffLoanCommandsRefuseAndCompanyLoansListEmpty() {
        try (TestServer s = TestServer.start(dir)) {
            String out = s.run("join Alice", "give Alice EMERALD 15", "Alice /company create Acme", "Alice /loan", "Alice /loan list",
                    "Alice /company loan Acme list", "Alice /company", "click Alice 0", "click Alice 16",
                    "Alice /company loan Acme repay 00000000-0000-0000-0000-000000000001 5");
            // Both /loan and /loan list give the disabled message.
            assertEquals(2, out.split("Loans are disabled \\(treasury not configured/enabled\\).", -1).length - 1, out);
            // The one list command and the company screen clicks together give the two "no company
            // loans" lines.
            assertEquals(2, out.split("\\[Alice] No company loans found.", -1).length - 1, out);
            // An unknown id is answered with not found.
            assertTrue(out.contains("[Alice] Loan not found."), out);
        }
    }

    @Test
    void aprFollowsScoreBandsLessTwoWhenSecuredWithinTheBounds() throws SQLException {
        // The concurrent-loan limit is raised so that all six loans are allowed, and 7% becomes
        // the lowest APR.
        try (TestServer s = start("loans.risk.maxConcurrentLoansPerPlayer=10", "loans.pricing.minApyPercent=7")) {
            s.run("give Bob EMERALD 8", "Bob /bank deposit 8", "Bob /loan apply unsecured 25 7");
            for (int score : new int[] {300, 500, 700, 900, 1200}) {
                s.run("console /creditscore set Bob " + score, "Bob /loan apply securedcash 10 7 20");
            }
            // apr_ppm is parts per million, so 110000 is 11%. The first loan is unsecured at 700;
            // then come secured loans at each score. At 700 the secured rate is 9%, two points
            // under unsecured, and at 1200 it sits at the 7% floor.
            assertEquals("110000,160000,120000,90000,80000,70000", sql(s, "SELECT group_concat(apr_ppm) FROM (SELECT apr_ppm FROM loans ORDER BY rowid)"));
        }
    }

    @Test
    void termsAreClampedAndSplitIntoWeeklyInstallmentsOfSimpleInterest() throws SQLException {
        try (TestServer s = start()) {
            s.run("Bob /loan apply unsecured 40 3", "Bob /loan apply unsecured 40 30", "Bob /loan apply unsecured 40 100");
            // 3 days is raised to 7, with one installment due after 168 hours. 30 days gives four
            // installments, and 100 days is cut to 60 with eight. Installments are whole weeks in
            // the term, and the first falls due after term / installments, 7.5 days = 180 hours.
            // Interest is simple: 40 x 11% x 60/365 = $0.72, hence 4072 cents.
            assertEquals("7/1/4008/4008/168,30/4/4036/1009/180,60/8/4072/509/180", sql(s, "SELECT group_concat(x) FROM (SELECT term_days||'/'||"
                    + "installments_total||'/'||total_due_cents||'/'||installment_cents||'/'||((next_due_at-issued_at)/3600000) x FROM loans ORDER BY rowid)"));
        }
    }

    @Test
    void openPrincipalMayNotPassTheDebtToLiquidityCap() {
        // A 2% debt-to-liquidity cap on a $5000 treasury leaves room for about $100 of open
        // principal.
        try (TestServer s = start("loans.risk.debtToLiquidityCap=0.02", "loans.risk.maxConcurrentLoansPerPlayer=10")) {
            String id = ids(s.run("Bob /loan apply unsecured 50 30", "Bob /loan list")).get(0);
            String out = s.run("Bob /loan apply unsecured 50 30", "Bob /loan apply unsecured 48 30", "Bob /loan apply unsecured 50 30",
                    "give Bob EMERALD 1", "Bob /bank deposit 1", "Bob /loan repay " + id + " all", "Bob /loan apply unsecured 50 30");
            // A second $50 would make $100 open and is refused. $48 makes $98 and passes, and a
            // further $50 is refused.
            assertEquals("[Bob] Treasury risk cap blocked this loan request.\n[Bob] Loan approved and funded.\n"
                    + "[Bob] Treasury risk cap blocked this loan request.", out.lines().limit(3).reduce((a, b) -> a + "\n" + b).get());
            // Once the first loan is repaid only $48 is open, so another $50 fits.
            assertTrue(out.endsWith("[Bob] Loan repaid in full.\n[Bob] Loan approved and funded."), out);
        }
    }

    @Test
    void aDefaultBooksTheLateFeeAndLossAndSeizesTheCollateral() throws SQLException {
        // Partial repayments are refused in this server.
        try (TestServer s = start("loans.repayment.autoDebit.everySeconds=10", "loans.repayment.allowPartialPayments=false")) {
            // Bob ends with $5: 50 + 20 - 40, less one withdrawn emerald.
            String id = ids(s.run("give Bob EMERALD 2", "Bob /bank deposit 2", "Bob /loan apply securedcash 20 14 40",
                    "Bob /bank withdraw 1", "Bob /loan list")).get(0);
            assertTrue(s.run("Bob /loan repay " + id + " 5").contains("[Bob] Partial payments are disabled."));
            long now = System.currentTimeMillis();
            // The update has no WHERE clause, so every loan, here only Bob's, is past due and past
            // grace.
            sql(s, "UPDATE loans SET next_due_at=" + (now - 2000) + ", grace_until=" + (now - 1000));
            String out = s.run("tick 200", "Bob /balance", "Bob /loan info " + id, "Bob /loan claim " + id, "Bob /loan repay " + id + " 5",
                    "console /treasury ledger 2", "console /creditscore history Bob 1");
            // Nothing is taken from his $5. The loan defaults with its full $20.07 owing, and the
            // $40 cash is seized.
            assertTrue(out.contains("[Bob] Balance: $5.00") && out.contains("Status=DEFAULTED | Principal=$20.00 | Total due=$20.07 | Remaining=$20.07")
                    && out.contains("Collateral: cash=$40.00, item=- (seized)") && out.contains("[Bob] Collateral was liquidated.")
                    && out.contains("[Bob] This loan is defaulted."), out);
            // The treasury books the unpaid $20.07 as a loss and a late fee as income, and Bob's
            // score drops by 25.
            assertTrue(out.contains("| DEFAULT_LOSS | $20.07 |") && out.contains("| LATE_FEE_INCOME | $0.21 |")
                    && out.contains("| -25 | notional=$0.00 | cp=- | loan_default"), out);
        }
    }
}
