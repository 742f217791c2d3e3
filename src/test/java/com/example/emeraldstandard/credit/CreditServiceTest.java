/*
 * Exercises the credit score feature end to end. Most tests send scripted player and console
 * commands to a TestServer and match the text it prints. Two tests also open the server's
 * credit.db SQLite file directly, one to seed past activity days and one to read back stored
 * events. The last test builds CreditService instances by hand on the running plugin with its own
 * YamlConfiguration, calling init before any record, summary or flag query and closing them with
 * try-with-resources. Each test starts from a fresh temporary directory, so no score or ledger
 * carries over between tests.
 */
package com.example.emeraldstandard.credit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.TestServer;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreditServiceTest {
    /**
     * JUnit supplies a new directory for every test method, and each TestServer in the class is
     * started on it.
     */
    @TempDir
    Path dir;

    @Test
    void everyLookupWorksForSelfAndForAnotherOnlyAsAdmin() {
        try (TestServer s = TestServer.start(dir)) {
            // Alice is made an operator before she adjusts, so the -15 adjustment is accepted and
            // becomes Bob's only ledger event.
            s.run("join Alice", "join Bob", "op Alice", "Alice /creditscore adjust Bob -15 late payment");
            String own = s.run("Bob /creditscore", "Bob /creditscore explain", "Bob /creditscore history", "Bob /creditscore fairness",
                    "Bob /creditscore flags");
            // Bob starts at 400, so the adjustment leaves 385, below the BAD floor of 400. The
            // 92.5% progress matches (385 - 200) / (400 - 200), measured from the 200 floor that
            // the clamp test below shows.
            assertTrue(own.contains("[Bob] Score: 385 (TERRIBLE)") && own.contains("[Bob] Trend (7d): -15 points (falling)")
                    && own.contains("[Bob] Next tier progress: 92.5% -> BAD at 400"), own);
            // With a single active day the maturity factor stays x1.00, and the ledger row carries
            // no notional and no counterparty.
            assertTrue(own.contains("[Bob] 3) Activity maturity bonus: x1.00 (1 active day(s))")
                    && own.contains("| ADJUST | -15 | notional=$0.00 | cp=- | late payment")
                    && own.contains("[Bob] Tier: TERRIBLE | Score: 385") && own.contains("[Bob] - cancelsLookback: 0"), own);
            // Without the permission a named lookup shows the sender's own profile.
            String other = s.run("Bob /creditscore explain Alice", "Alice /creditscore history Bob 5", "Alice /creditscore flags Bob");
            // Bob lacks the admin permission, so his lookup of Alice prints his own breakdown and
            // never hers.
            assertTrue(other.contains("for Bob (component breakdown)") && !other.contains("for Alice (component"), other);
            // As an operator Alice reads Bob's ledger. The header says latest 1 although 5 were
            // asked for, because Bob has only the one adjustment.
            assertTrue(other.contains("[Alice] Credit event ledger for Bob (latest 1)") && other.contains("[Alice] Credit flags for Bob"), other);
        }
    }

    @Test
    void adminSetAdjustAndRecalcAreRefusedWithoutPermission() {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "op Alice");
            String refused = s.run("Bob /creditscore set Bob 900", "Bob /creditscore adjust Bob 5 x", "Bob /creditscore recalc all");
            // Each of the three admin subcommands from Bob must print exactly the bare refusal
            // line.
            assertEquals(3, refused.lines().filter("[Bob] No permission."::equals).count(), refused);
            // The console adjusts without being an opped player. Set 900 plus adjust 50 gives 950,
            // and recalc all reports two profiles, one for each joined player.
            String done = s.run("Alice /creditscore set Bob 900", "console /creditscore adjust Bob 50 bonus", "Alice /creditscore recalc Bob",
                    "Alice /creditscore recalc all", "Alice /creditscore history Bob");
            assertTrue(done.contains("Recalculated Bob => 950") && done.contains("Recalculated 2 credit profile(s)."), done);
            // An admin set is logged with a +0 delta and the name of the admin, unlike an
            // adjustment, which records its signed amount.
            assertTrue(done.contains("| ADMIN_SET | +0 | notional=$0.00 | cp=- | admin set by Alice"), done);
            // 950 lies in the 800 to 999 GOOD band, and Bob's one active day leaves it
            // unmultiplied.
            assertTrue(s.run("Alice /creditscore Bob").contains("[Alice] Score: 950 (GOOD)"));
        }
    }

    @Test
    void aMarketTradeRaisesBothScoresAndACancelCostsAPoint() {
        try (TestServer s = TestServer.start(dir)) {
            // Alice banks 40 emeralds to have money to spend. Bob lists 10 diamonds at $30 each,
            // so Alice's instant buy has a $300 notional.
            s.run("join Alice", "join Bob", "give Alice EMERALD 40", "Alice /bank deposit all", "give Bob DIAMOND 15",
                    "Bob /market sell diamond 10 $30", "Alice /market instantbuy diamond 10");
            // The trade adds one point to each side, lifting both from 400 to 401.
            assertTrue(s.run("Alice /creditscore").contains("Score: 401 (BAD)") && s.run("Bob /creditscore").contains("Score: 401 (BAD)"));
            // The second listing of 5 at $30 stands for $150, the notional that the cancel penalty
            // records.
            String orders = s.run("Bob /market sell diamond 5 $30", "Bob /market orders");
            // The order id is taken as everything after the last "id " in the orders output, so it
            // must be the last text printed.
            s.run("Bob /market cancel " + orders.substring(orders.lastIndexOf("id ") + 3));
            String hist = s.run("Bob /creditscore history");
            assertTrue(hist.contains("| CANCEL_PENALTY | -1 | notional=$150.00 | cp=- | market_cancel")
                    && hist.contains("| TRADE | +1 | notional=$300.00 | cp=Alice | market_instant_buy"), hist);
            // 401 less the one-point penalty lands exactly on 400, which is still BAD because the
            // band starts there.
            assertTrue(s.run("Bob /creditscore").contains("Score: 400 (BAD)"));
            // A trailing number limits the history to that many latest events.
            assertTrue(s.run("Bob /creditscore history 1").contains("[Bob] Credit event ledger for Bob (latest 1):"));
        }
    }

    @Test
    void theTierScalesTheListingFee() {
        // Only the ITEMS listing fee is set, at $1.00, so any difference between the two listings
        // comes from Alice's tier.
        try (TestServer s = TestServer.start(dir, "market.fees.categories.ITEMS.listingFeeDollars=1.0")) {
            s.run("join Alice", "op Alice", "give Alice EMERALD 4", "Alice /bank deposit all", "give Alice DIAMOND 2");
            // Four emeralds give $100.00, and the first listing at Alice's starting BAD tier costs
            // $1.20.
            assertTrue(s.run("Alice /market sell diamond 1 $30", "Alice /balance").contains("Balance: $98.80"));
            s.run("Alice /creditscore set Alice 1000");
            // At 1000 Alice is GREAT, and the same listing costs $0.80, taking $98.80 to $98.00.
            assertTrue(s.run("Alice /market sell diamond 1 $30", "Alice /balance").contains("Balance: $98.00"));
        }
    }

    @Test
    void scoreIsMaturedThenClampedAndNamedByBand() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            // The 455 is stored while Alice has only today's activity. The multiplier seen later
            // therefore comes from the days inserted afterwards.
            s.run("join Alice", "op Alice", "Alice /creditscore set Alice 455");
            // 20 earlier active days plus today: 21 days, two steps of 10%.
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(s.folder(), "credit.db"));
                 PreparedStatement ps = c.prepareStatement("INSERT INTO credit_activity(uuid, day) VALUES(?,?)")) {
                // One row is inserted per epoch day, from yesterday back to 20 days ago, straight
                // into credit_activity.
                for (int d = 1; d <= 20; d++) {
                    ps.setString(1, s.player("Alice").getUniqueId().toString());
                    ps.setLong(2, LocalDate.now().toEpochDay() - d);
                    ps.executeUpdate();
                }
            }
            assertTrue(s.run("Alice /creditscore explain").contains("x1.20 (21 active day(s))"));
            // 455 x 1.20 = 546, still inside BAD.
            assertTrue(s.run("Alice /creditscore").contains("Score: 546 (BAD)"));
            s.run("Alice /creditscore set Alice 4500");
            // 4500 x 1.20 = 5400, clamped down to the 5000 ceiling.
            assertTrue(s.run("Alice /creditscore").contains("Score: 5000 (GREAT)"));
            s.run("Alice /creditscore set Alice 100");
            // 100 x 1.20 = 120, lifted to the 200 floor, which is TERRIBLE.
            assertTrue(s.run("Alice /creditscore").contains("Score: 200 (TERRIBLE)"));
        }
        // The pairs are each band's last value and the next band's first: below 400 TERRIBLE,
        // 400-599 BAD, 600-799 OKAY, 800-999 GOOD, 1000 and up GREAT.
        int[] edges = {399, 400, 599, 600, 799, 800, 999, 1000};
        String[] names = {"TERRIBLE", "BAD", "BAD", "OKAY", "OKAY", "GOOD", "GOOD", "GREAT"};
        for (int i = 0; i < edges.length; i++) assertEquals(names[i], CreditService.tierName(edges[i]));
    }

    @Test
    void tradesLoseWeightWithVolumeAndConcentrationAndDisabledCreditWritesNothing() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            YamlConfiguration cfg = new YamlConfiguration();
            // A divisor of 1 makes each 1000-cent ($10) trade worth 10 points before weighting.
            // The halving setting cuts that by half once two earlier trades exist.
            cfg.set("credit.antiAbuse.tradeScorePerDollarDivisor", 1);
            cfg.set("credit.antiAbuse.diminishing.halfEveryTrades", 2);
            UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();
            // The service is built on the live plugin and writes to the same credit.db that the
            // SQL below reads. init must run before any record call.
            try (CreditService credit = new CreditService(s.host().plugin(), cfg)) {
                credit.init();
                credit.recordTrade(a, b, 1000, "t");  // no earlier trades: x1
                credit.recordTrade(a, c, 1000, "t");  // 1 earlier, C holds none of it: x1
                credit.recordTrade(a, b, 1000, "t");  // 2 earlier: halved; B holds 1/2 < 0.60
                credit.recordTrade(a, b, 1000, "t");  // 3 earlier: halved; B holds 2/3: x0.25
                credit.recordTrade(a, c, 499, "t");   // under $5: nothing
                credit.recordCancellationPenalty(a, "market_cancel", 1000);
                // The four weighted trades give 10, 10, 5 and 1, and the $4.99 trade adds nothing.
                // Less one for the cancellation, the net is 25.
                assertEquals(10 + 10 + 5 + 1 - 1, credit.summary(a).eventDeltaNet());
                // All three anti-abuse rules fired, and they are reported in this order.
                assertEquals(List.of("DIMINISHING_RETURNS", "COUNTERPARTY_CONCENTRATION", "CANCELLATION_PENALTY"), credit.flags(a).activeFlags());
            }
            List<String> rows = new ArrayList<>();
            try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + new File(s.folder(), "credit.db"));
                 PreparedStatement ps = conn.prepareStatement("SELECT delta, multiplier, counterparty_uuid FROM credit_events WHERE uuid = ? ORDER BY id")) {
                ps.setString(1, a.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) rows.add(rs.getInt(1) + "@" + rs.getDouble(2) + (b.toString().equals(rs.getString(3)) ? "B" : ""));
                }
            }
            // The fourth trade stores 0.125, the 0.5 halving times the 0.25 concentration factor,
            // so its 10 points become 1. No row exists for the $4.99 trade.
            assertEquals(List.of("10@1.0B", "10@1.0", "5@0.5B", "1@0.125B", "-1@1.0"), rows);

            // The same settings with credit disabled; every write below is expected to leave no
            // trace.
            cfg.set("credit.enabled", false);
            try (CreditService off = new CreditService(s.host().plugin(), cfg)) {
                off.init();
                off.adjustScore(c, 50, "x", null);
                off.setScore(c, 900, "x", null);
                off.recordTrade(c, b, 100_000, "t");
                off.recordActivity(c);
                // The score reads as the 400 default and the ledger is empty, showing that none of
                // the four calls stored anything.
                assertEquals(400, off.summary(c).score());
                assertEquals(0, off.recentEvents(c, 10).size());
            }
        }
    }
}
