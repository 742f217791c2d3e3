/*
 * Checks pricing, escrow, tax, order-limit and price-history rules with the harness from
 * MarketJobsTest, reading results from balances and reply text. everyTier writes each credit
 * setting once for all five tiers and turns the pair cooldown off, so results do not depend on a
 * player's tier or on trading twice with the same partner.
 */
package com.example.emeraldstandard.market;

import static com.example.emeraldstandard.market.MarketJobsTest.balance;
import static com.example.emeraldstandard.market.MarketJobsTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarketRulesTest {
    @TempDir
    Path dir;

    /** The same multipliers for every credit tier, so the tier a player has does not matter. */
    private static String[] everyTier(String... settings) {
        List<String> out = new ArrayList<>(List.of("antiAbuseV2.velocity.samePairItemCooldownSeconds=0"));
        for (String tier : new String[]{"terrible", "bad", "okay", "good", "great"}) {
            // Settings starting with market. are added unchanged once per tier, so they repeat
            // five times. Other settings get the tier prefix.
            for (String s : settings) out.add(s.startsWith("market.") ? s : "credit.effects.tiers." + tier + "." + s);
        }
        return out.toArray(String[]::new);
    }

    @Test
    void tradesRunAtTheRestingMakersPriceAndRefundTheImprovement() throws Exception {
        try (TestServer s = start(dir, everyTier())) {
            // Bob's $6 bid crosses Alice's $4 ask and fills at $4, so he pays 5 × 4 = $20 and
            // Alice gets $20.
            s.run("Alice /market sell diamond 5 4", "Bob /market buy diamond 5 6");
            assertEquals("$980.00", balance(s, "Bob"));
            assertEquals("$1020.00", balance(s, "Alice"));
            // This time Bob's bid rests first, so Alice's two sells fill at his $6: (2 + 3) × 6 =
            // $30, which brings her to $1050.
            String fill = s.run("Bob /market buy diamond 5 6", "Alice /market sell diamond 2 4", "Alice /market sell diamond 3 4");
            assertTrue(fill.contains("[Bob] [ES] Your order was partially filled: 2 diamond (remaining 3)\n[Alice] [ES] Trade executed: 2 diamond (partial")
                    && fill.contains("[Bob] [ES] Your order was filled: 3 diamond\n[Alice] [ES] Trade executed: 3 diamond\n"), fill);
            assertEquals("$1050.00", balance(s, "Alice"));
            assertTrue(s.run("Alice /market price diamond").contains("last $6.00"));
            assertTrue(s.run("inv Bob").contains("0: DIAMOND x10"));
        }
    }

    @Test
    void cancelsRefundTheRestOfTheEscrowAndReturnItemsEvenToAnOfflineOwner() throws Exception {
        try (TestServer s = start(dir, everyTier("market.fees.categories.ITEMS.buyTaxPercent=10", "buyTaxMultiplier=1"))) {
            // The escrow is 10 × 5 = $50 plus 10% buy tax, which is $55.
            s.run("Bob /market buy diamond 10 5");
            assertEquals("$945.00", balance(s, "Bob"));
            s.run("Alice /market instantsell diamond 4");
            Matcher id = Pattern.compile("id (\\S+)").matcher(s.run("Bob /market orders"));
            assertTrue(id.find());
            assertTrue(s.run("Bob /market cancel " + id.group(1)).contains("its escrow was refunded"));
            // 4 filled cost $22 with tax, so cancelling refunds the other $33: 945 + 33 = 978.
            assertEquals("$978.00", balance(s, "Bob"));
            assertEquals("$1020.00", balance(s, "Alice"));

            id = Pattern.compile("id (\\S+)").matcher(s.run("Alice /market sell diamond 3 9", "Alice /market orders"));
            assertTrue(id.find());
            // Dave is made an operator so he can cancel Alice's order while she is offline. Her
            // items then wait for her next join.
            assertTrue(s.run("quit Alice", "op Dave", "Dave /market cancel " + id.group(1)).contains("[Dave] Order cancelled; its items were returned."));
            assertTrue(s.run("join Alice").contains("[Alice] Market deliveries arrived: 3 diamond."));
        }
    }

    @Test
    void taxesAndListingFeesFollowTheCreditMultipliers() throws Exception {
        try (TestServer s = start(dir, everyTier("market.fees.categories.ITEMS.buyTaxPercent=10", "market.fees.categories.ITEMS.sellTaxPercent=20",
                "market.fees.categories.ITEMS.listingFeeDollars=1", "buyTaxMultiplier=0.5", "sellTaxMultiplier=0.5", "listingFeeMultiplier=2"))) {
            s.run("Alice /market sell diamond 10 10");
            assertEquals("$998.00", balance(s, "Alice"));
            s.run("Bob /market instantbuy diamond 10");
            // Bob pays 10 × 10 = $100 plus 5% = $105.
            assertEquals("$895.00", balance(s, "Bob"));
            // Alice gets 998 + 100 − 10% of 100 = 1088.
            assertEquals("$1088.00", balance(s, "Alice"));
            assertTrue(s.run("Bob /market price diamond").contains("buyTax x0.50 sellTax x0.50 listing x2.00"));
        }
    }

    @Test
    void openOrderLimitFollowsTheCreditMultiplierAndOwnOrdersAreNotCrossed() throws Exception {
        // The limit becomes 2 × 1.5 = 3 open orders.
        try (TestServer s = start(dir, everyTier("market.maxOpenOrdersPerPlayer=2", "openOrderLimitMultiplier=1.5"))) {
            s.run("Alice /market sell diamond 1 5");
            assertTrue(s.run("Alice /market buy diamond 1 6").contains("Your order would self-trade against your own ask"));
            s.run("Alice /market sell diamond 1 6", "Alice /market sell diamond 1 7");
            // Alice already has asks at $5, $6 and $7, so a fourth is refused.
            assertTrue(s.run("Alice /market sell diamond 1 8").contains("[Alice] Too many open orders."));
            assertTrue(s.run("Alice /market instantbuy diamond 1").contains("You cannot buy from your own order unless OP."));
        }
    }

    @Test
    void historyTakesSnapshotsOfTheMarkAndSmoothsIt() throws Exception {
        try (TestServer s = start(dir, everyTier("market.pricing.smoothing.emaWindowBuckets=3"))) {
            s.run("Alice /market sell diamond 1 4", "Bob /market instantbuy diamond 1", "Alice /market sell diamond 1 8", "Bob /market instantbuy diamond 1");
            // Consistent with an EMA weight of 2/(3+1) = 0.5: starting from 4, 4 + 0.5 × (8 − 4) =
            // 6.
            assertTrue(s.run("Bob /market price diamond").contains("last $8.00, mark $8.00, smoothed $6.00"));
            s.run("Bob /market buy diamond 1 2", "Alice /market sell diamond 1 12", "tick 1200");
            // The mark is the midpoint of the $2 bid and $12 ask, which is $7. Smoothing gives 6 +
            // 0.5 × (7 − 6) = 6.5.
            assertTrue(s.run("Bob /market price diamond").contains("mark $7.00, smoothed $6.50"));
            // After the restart the $7 snapshot must still be present, so history is read back
            // from storage.
            s.restart();
            assertTrue(s.run("join Bob", "Bob /marketstats diamond", "screen Bob").contains("| $7.00\n15:"));
        }
        // A separate folder gives the SMA case its own empty database.
        Path sma = Files.createDirectories(dir.resolve("sma"));
        long bucket = System.currentTimeMillis() / 300_000 * 300_000;
        // Three 5-minute buckets at $1, $2 and $4 are seeded, with prices stored in cents.
        MarketJobsTest.sql(sma, "market.db", "CREATE TABLE price_history (material TEXT NOT NULL, bucket_ms INTEGER NOT NULL, price_cents INTEGER NOT NULL, volume INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(material, bucket_ms))",
                "INSERT INTO price_history VALUES('DIAMOND', ?, ?, 0)", new Object[]{bucket - 900_000, 100}, new Object[]{bucket - 600_000, 200}, new Object[]{bucket - 300_000, 400});
        try (TestServer s = start(sma, "market.pricing.smoothing.type=SMA", "market.pricing.smoothing.smaWindowBuckets=2")) {
            // The SMA over the last 2 buckets is (2 + 4) / 2 = $3.
            assertTrue(s.run("Bob /market price diamond").contains("smoothed $3.00"));
        }
    }
}
