/*
 * Drives the market plug-in end to end through TestServer by sending scripted player commands,
 * inventory clicks and chat replies, then checks the text that comes back, balances, inventories
 * and rendered map images. Each test gets a fresh temporary data folder. start seeds four players
 * with cash, and sql can fill a SQLite database in that folder before start so the plug-in opens
 * with existing price history. balance and slotOf pull values out of the text dumps of screens
 * with regular expressions, so the tests depend on that dump format.
 */
package com.example.emeraldstandard.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.TestServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MarketJobsTest {
    @TempDir
    Path dir;

    /** Runs SQL on a database of the data folder before the plug-in opens it; each row is bound to the ?s. */
    static void sql(Path dir, String db, String create, String insert, Object[]... rows) throws SQLException {
        // The database file sits directly in the data folder the server is later started on, so
        // sql must be called before start.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve(db))) {
            c.createStatement().executeUpdate(create);
            try (PreparedStatement ps = c.prepareStatement(insert)) {
                for (Object[] row : rows) {
                    // JDBC parameters are numbered from 1, so array element i binds to placeholder
                    // i+1.
                    for (int i = 0; i < row.length; i++) ps.setObject(i + 1, row[i]);
                    // Runs one insert per row. With no rows the table is still created but stays
                    // empty.
                    ps.executeUpdate();
                }
            }
        }
    }

    /** Starts the plug-in with Alice, Bob, Carol and Dave holding $1000 each (40 emeralds at $25). */
    static TestServer start(Path dir, String... settings) {
        TestServer s = TestServer.start(dir, settings);
        // Each player gets 40 emeralds and deposits all of them, which at $25 per emerald gives 40
        // × 25 = $1000.
        for (String p : new String[]{"Alice", "Bob", "Carol", "Dave"}) s.run("join " + p, "give " + p + " EMERALD 40", p + " /bank deposit 40");
        // Only Alice and Carol start with diamonds to sell. Bob and Dave must buy before they hold
        // any.
        s.run("give Alice DIAMOND 64", "give Carol DIAMOND 64");
        return s;
    }

    /** The balance the statistics screen shows. */
    static String balance(TestServer s, String name) {
        // The screen is closed after it is dumped so the player's next command does not start with
        // the statistics screen still open.
        Matcher m = Pattern.compile("Balance: (\\$[0-9.]+)").matcher(s.run(name + " /marketstats", "screen " + name, "close " + name));
        assertTrue(m.find());
        return m.group(1);
    }

    static int slotOf(String screen, String what) {
        // (?m) lets ^ match at the start of every line, so any slot line of the dump can match.
        // The first matching slot wins.
        Matcher m = Pattern.compile("(?m)^(\\d+): " + what).matcher(screen);
        assertTrue(m.find(), screen);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void marketScreenTabsPagesAndItemActions() throws Exception {
        try (TestServer s = start(dir)) {
            // A bare /market opens the All tab with the caller's balance shown.
            String all = s.run("Alice /market", "screen Alice");
            assertTrue(all.contains("Market: All") && all.contains("\"Tab: All\" | Selected") && all.contains("Balance: $1000.00"), all);
            // Slot 38 switches to the Items tab, which spans three pages with no Stone on page 1.
            String items = s.run("click Alice 38");
            assertTrue(items.contains("Market: Items") && items.contains("Page 1/3") && !items.contains("\"Stone\""), items);
            // Three clicks on slot 53 from page 1 still end on page 3/3, so paging forward stops
            // at the last page.
            assertTrue(s.run("click Alice 53", "click Alice 53", "click Alice 53").contains("Page 3/3"));
            String back = s.run("click Alice 45", "click Alice 45");
            // The diamond's slot is looked up in the dump rather than hard-coded, and the same
            // click is reused for Bob by swapping the name.
            String diamond = "click Alice " + slotOf(back, "DIAMOND x1 \"Diamond\"");
            String item = s.run(diamond);
            assertTrue(item.contains("Market: Diamond") && item.contains("Ask: -"), item);
            // Slot 14 asks for a quantity and then a price in chat. The two chat lines together
            // place the sell order.
            s.run("click Alice 14", "chat Alice 4");
            assertTrue(s.run("chat Alice 2.50").contains("[Alice] Sell order placed: 4 diamond @ $2.50."));
            assertTrue(s.run("click Alice 11", "chat Alice 1").contains("[Alice] No buy orders available."));
            assertTrue(s.run("click Alice 13", "chat Alice x").contains("[Alice] Invalid input: x"));

            // Slot 10 on the item screen buys at once, taking 1 of Alice's 4 diamonds at $2.50.
            s.run("Bob /market", "click Bob 38", diamond.replace("Alice", "Bob"), "click Bob 10");
            assertTrue(s.run("chat Bob 1").contains("[Bob] Bought 1 diamond."));
            s.run("click Bob 13", "chat Bob 2");
            String bid = s.run("chat Bob 1", "screen Bob");
            // $995.50 is 1000 − 2.50 for the instant buy − 2 × $1.00 held for the new bid.
            assertTrue(bid.contains("[Bob] Buy order placed: 2 diamond @ $1.00.") && bid.contains("Bid: $1.00") && bid.contains("Balance: $995.50"), bid);
            assertTrue(s.run("click Bob 15").contains("Order Book: Diamond"));
            // Each sub-screen is left by reopening /market and the diamond screen, so each button
            // is tested from the same starting screen.
            s.run("Bob /market", "click Bob 38", diamond.replace("Alice", "Bob"));
            assertTrue(s.run("click Bob 16").contains("Stats: Diamond (1H)"));
            s.run("Bob /market", "click Bob 38", diamond.replace("Alice", "Bob"));
            assertTrue(s.run("click Bob 18").contains("Market: Items"));
        }
    }

    @Test
    void everySubcommandAndItsMistakes() throws Exception {
        try (TestServer s = start(dir)) {
            // Alice sells 10 of her 64 diamonds at $5. Later lines rely on this ask.
            assertTrue(s.run("Alice /market sell diamond 10 5").contains("[Alice] Sell order placed: 10 diamond @ $5.00."));
            assertTrue(s.run("Alice /market sell dirtt 1 1").contains("Unknown material: dirtt"));
            assertTrue(s.run("Alice /market sell diamond 0 1").contains("Quantity must be > 0."));
            assertTrue(s.run("Alice /market sell diamond 1 0.001").contains("Price too low."));
            // After listing 10, Alice holds 54 diamonds, fewer than 100.
            assertTrue(s.run("Alice /market sell diamond 100 1").contains("You don't have enough of that item."));
            // 1000 × $5 = $5000 is far above Bob's $1000.
            assertTrue(s.run("Bob /market buy diamond 1000 5").contains("[Bob] Not enough balance."));
            // Bob takes 2 from Alice's ask, which leaves 8 listed. The order id check below relies
            // on that count.
            assertTrue(s.run("Bob /market instantbuy diamond 2").contains("[Bob] Bought 2 diamond."));
            assertTrue(s.run("Bob /market instantbuy water 2").contains("Unknown material: water"));
            assertTrue(s.run("Bob /market instantsell diamond 1").contains("No buy orders available."));
            // Bob holds only the 2 diamonds just bought. The reply reports 1 of 2 filled against
            // Dave's single-unit bid, and the rest comes back to Bob.
            assertTrue(s.run("Dave /market buy diamond 1 1", "Bob /market instantsell diamond 5").contains("[Bob] Only filled 1/2. Unfilled returned."));
            // Alice has a gold bid but no gold ingots, so she cannot sell into it.
            assertTrue(s.run("Alice /market buy gold_ingot 1 1", "Alice /market instantsell gold_ingot 1").contains("You don't have that item."));
            String orders = s.run("Alice /market orders");
            // The id is captured from the remaining 8-diamond ask so it can be cancelled by owner
            // and non-owner alike.
            Matcher id = Pattern.compile("SELL 8 diamond @ \\$5.00 \\| id (\\S+)").matcher(orders);
            assertTrue(id.find() && orders.contains("BUY 1 gold_ingot @ $1.00"), orders);
            assertTrue(s.run("Bob /market cancel " + id.group(1)).contains("[Bob] No order of yours with id"));
            assertTrue(s.run("Bob /market cancel nonsense").contains("[Bob] No order of yours with id nonsense."));
            assertTrue(s.run("Alice /market cancel " + id.group(1)).contains("[Alice] Order cancelled; its items were returned."));
            assertTrue(s.run("Bob /market orders").contains("[Bob] You have no open orders."));
            String price = s.run("Alice /market price diamond");
            // The last price of $1.00 comes from Bob's sale into Dave's $1 bid.
            assertTrue(price.contains("[Alice] diamond: bid -, ask -, last $1.00, mark $1.00, smoothed") && price.contains("buyTax x"), price);
            assertTrue(s.run("Alice /market stats", "screen Alice").contains("Stats: Emerald (1H)"));
            assertTrue(s.run("Alice /market book diamond buy", "screen Alice").contains("Order Book: Diamond"));
            assertTrue(s.run("Alice /market frob").contains("Usage: /market"));
            assertTrue(s.run("Alice /market cancel").contains("Usage: /market"));
            assertTrue(s.run("console /market").contains("[CONSOLE] Players only."));
            // Tab completion of subcommands and material names is checked through the tab command.
            assertTrue(s.run("tab Alice /market inst").contains("[instantbuy, instantsell]"));
            assertTrue(s.run("tab Alice /market buy diamond_s").contains("[diamond_sword]"));
        }
    }

    @Test
    void limitBuyFilledPartlyThenFullyWithNotices() throws Exception {
        // The same-pair cooldown is switched off so Alice can sell to Bob twice in a row.
        try (TestServer s = start(dir, "antiAbuseV2.velocity.samePairItemCooldownSeconds=0")) {
            // Bob holds 10 × $5 = $50 for the bid, leaving $950.
            s.run("Bob /market buy diamond 10 5");
            String part = s.run("Alice /market instantsell diamond 4");
            assertTrue(part.contains("[Bob] [ES] Your order was partially filled: 4 diamond (remaining 6)")
                    && part.contains("[Alice] [ES] Trade executed: 4 diamond (partial order fill)"), part);
            String full = s.run("Alice /market instantsell diamond 6", "inv Bob");
            assertTrue(full.contains("[Bob] [ES] Your order was filled: 6 diamond") && full.contains("0: DIAMOND x10"), full);
            // Alice receives 4 × 5 + 6 × 5 = $50 on top of her $1000, so no tax is taken with
            // default settings.
            assertEquals("$1050.00", balance(s, "Alice"));
            assertEquals("$950.00", balance(s, "Bob"));
        }
    }

    @Test
    void itemsBoughtWhileOfflineArriveOnJoin() throws Exception {
        try (TestServer s = start(dir)) {
            // Bob is offline when Alice fills his bid, so his diamonds cannot go straight into his
            // inventory.
            s.run("Bob /market buy diamond 5 2", "quit Bob", "Alice /market instantsell diamond 5");
            String joined = s.run("join Bob", "inv Bob");
            assertTrue(joined.contains("[Bob] Market deliveries arrived: 5 diamond.") && joined.contains("0: DIAMOND x5"), joined);
            // Rejoining again brings no second delivery message, so each delivery is handed out
            // once.
            assertTrue(!s.run("quit Bob", "join Bob").contains("deliveries"));
        }
    }

    @Test
    void orderBookTabsSortsPagesQuickQuantityAndTakeConfirm() throws Exception {
        // The cap is raised so Alice can hold the 38 asks placed below.
        try (TestServer s = start(dir, "market.maxOpenOrdersPerPlayer=100")) {
            // Alice places 37 one-diamond asks at $10 to $46. With the next line that makes 39
            // orders, enough for two pages.
            for (int i = 0; i < 37; i++) s.run("Alice /market sell diamond 1 " + (10 + i));
            s.run("Alice /market sell diamond 3 9", "Bob /market buy diamond 2 1");
            assertTrue(s.run("Bob /market book diamond", "screen Bob").contains("Page 1/2"));
            // A right click on slot 45 pages forward, and the left click further down pages back.
            assertTrue(s.run("click Bob 45 right").contains("Page 2/2"));
            // The trailing 2 opens the book directly on page 2.
            assertTrue(s.run("Bob /market book diamond both 2", "screen Bob").contains("Page 2/2"));
            assertTrue(s.run("click Bob 45").contains("Page 1/2"));
            // Sorting by quantity puts the 3-diamond ask at $9 first.
            String qty = s.run("click Bob 41");
            assertTrue(qty.contains("Sort: QUANTITY") && qty.startsWith("Order Book") && qty.contains("0: DIAMOND x1 \"SELL 3 @ $9.00\""), qty);
            // Slot 47 shows buy orders only, so no SELL rows remain.
            String buys = s.run("click Bob 47");
            assertTrue(buys.contains("0: DIAMOND x1 \"BUY 2 @ $1.00\"") && !buys.contains("\"SELL "), buys);
            s.run("click Bob 48", "click Bob 51");
            // After clicks 48 and 51, slot 0 holds the 3-diamond ask at $9, so the confirm screen
            // estimates 3 × 9 = $27.
            String confirm = s.run("click Bob 0");
            assertTrue(confirm.contains("Confirm Order Fill") && confirm.contains("Qty: 3") && confirm.contains("Buyer pays est.: $27.00"), confirm);
            assertTrue(s.run("click Bob 20").contains("Qty: 1 | Unit price: $9.00"));
            // Taking 1 of Alice's 3 leaves her ask at 2, and the refreshed book shows it.
            String taken = s.run("click Bob 15");
            assertTrue(taken.contains("[Bob] Order fill executed.") && taken.contains("[Alice] [ES] Your order was partially filled: 1 diamond (remaining 2)")
                    && taken.contains("\"SELL 2 @ $9.00\""), taken);
            assertTrue(s.run("click Bob 44").contains("Market: All"));
        }
    }

    @Test
    void statisticsScreenTimeframesAndToggles() throws Exception {
        // The legend default is set to off so the toggle below can be seen turning it on.
        try (TestServer s = start(dir, "market.stats.chartMap.defaultShowLegend=false")) {
            String em = s.run("Alice /marketstats", "screen Alice");
            assertTrue(em.contains("Stats: Emerald (1H)") && em.contains("Last: $25.00") && em.contains("Rate: $25.00")
                    && em.contains("Axes: ON") && em.contains("Legend: OFF"), em);
            // Slot 45 cycles the timeframe 1H → 6H → 1D → 7D and back to 1H.
            assertTrue(s.run("click Alice 45").contains("Change over 6H"));
            assertTrue(s.run("click Alice 45").contains("Stats: Emerald (1D)"));
            assertTrue(s.run("click Alice 45").contains("Stats: Emerald (7D)"));
            assertTrue(s.run("click Alice 45").contains("Stats: Emerald (1H)"));
            assertTrue(s.run("click Alice 46").contains("Axes: OFF"));
            assertTrue(s.run("click Alice 47").contains("Legend: ON"));
            // After a 2-diamond trade at $3, slot 51 asks for a material in chat and "diamond"
            // switches the screen to it.
            s.run("Alice /market sell diamond 2 3", "Bob /market instantbuy diamond 2", "click Alice 51", "chat Alice diamond");
            String d = s.run("screen Alice");
            assertTrue(d.contains("Stats: Diamond (1H)") && d.contains("\"Trade #1\" | Price: $3.00 | Qty: 2") && d.contains("\"Recent prices\" | $3.00"), d);
            // Timeframes are accepted both as d1 and as 7d, but 2h is rejected.
            assertTrue(s.run("Alice /marketstats diamond d1", "screen Alice").contains("Stats: Diamond (1D)"));
            assertTrue(s.run("Alice /marketstats diamond 7d", "screen Alice").contains("Stats: Diamond (7D)"));
            assertTrue(s.run("Alice /marketstats diamond 2h").contains("Unknown timeframe: 2h"));
            assertTrue(s.run("Alice /marketstats foo").contains("Unknown material: foo"));
            assertTrue(s.run("tab Alice /marketstats diamond h").contains("[H1, H6]"));
        }
    }

    @Test
    void chartMapAfterTradesAndSnapshotsShowsCappedCandles() throws Exception {
        // Rounds the current time down to a 30-second bucket so the seeded rows line up with
        // bucketSeconds=30.
        long now = System.currentTimeMillis() / 30_000 * 30_000;
        Object[][] rows = new Object[100][];
        // Fills 100 consecutive buckets ending 30 s before now, with prices in cents. For example,
        // i=0 gives 500 and i=99 gives 500 + 1×30 + 297 = 827.
        for (int i = 0; i < 100; i++) rows[i] = new Object[]{now - (100 - i) * 30_000L, 500 + (i % 7) * 30 + i * 3};
        sql(dir, "market.db", "CREATE TABLE price_history (material TEXT NOT NULL, bucket_ms INTEGER NOT NULL, price_cents INTEGER NOT NULL, volume INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(material, bucket_ms))",
                "INSERT INTO price_history VALUES('DIAMOND', ?, ?, 0)", rows);
        try (TestServer s = start(dir, "market.pricing.history.bucketSeconds=30", "market.pricing.snapshots.everySeconds=10",
                "market.stats.defaultTimeframe=H6", "market.stats.chartMap.maxPoints=20")) {
            // Bob buys 2 of Alice's 4 at $9 and bids 1 at $8, then the server advances 200 ticks
            // so snapshots can run.
            s.run("Alice /market sell diamond 4 9", "Bob /market instantbuy diamond 2", "Bob /market buy diamond 1 8", "tick 200");
            // $8.50 is halfway between the $8 bid and the $9 ask that remain.
            assertTrue(s.run("Bob /marketstats diamond", "screen Bob").contains("| $8.50\n15:"));
            // Slot 49 gives a chart map. After selecting hotbar slot 1, that map is rendered to
            // chart.png.
            String given = s.run("click Bob 49", "hand Bob 1", "inv Bob", "map Bob " + dir.resolve("chart.png"));
            assertTrue(given.contains("[Bob] A chart map of Diamond (6H) is in your inventory.") && given.contains("1: FILLED_MAP x1 \"Chart: diamond 6H\""), given);
            BufferedImage img = ImageIO.read(new File(dir.resolve("chart.png").toString()));
            // Another viewer of the same map sees the same chart.
            s.run("map Bob " + dir.resolve("seen.png") + " Alice");
            BufferedImage seen = ImageIO.read(new File(dir.resolve("seen.png").toString()));
            // A candle is a run of adjacent columns holding any of the four candle colours. A
            // count is added where such a column follows one without them.
            int candles = 0;
            boolean in = false;
            boolean[] text = new boolean[128];
            for (int x = 0; x < 128; x++) {
                boolean hit = false;
                for (int y = 0; y < 128; y++) {
                    int rgb = img.getRGB(x, y) & 0xFFFFFF;
                    hit |= rgb == 0x46C869 || rgb == 0xD25050 || rgb == 0x55DC78 || rgb == 0xEB5F5F;
                    // Marks rows holding dark text pixels in the lower half, right of x 24, to
                    // find footer lines.
                    text[y] |= y >= 64 && x >= 24 && rgb == 0x202020;
                    // Both renderings must match pixel for pixel.
                    assertEquals(img.getRGB(x, y), seen.getRGB(x, y));
                }
                if (hit && !in) candles++;
                in = hit;
            }
            // 20 candles match maxPoints=20 even though more buckets exist.
            assertEquals(20, candles);
            // The legend's two footer lines stand apart.
            int lines = 0;
            // Counts rows where a text band begins, so two bands mean two separate lines.
            for (int y = 1; y < 128; y++) if (text[y] && !text[y - 1]) lines++;
            assertEquals(2, lines);
        }
    }

    @Test
    void antiAbuseChecksWarnAndThrottle() throws Exception {
        // Two trades per minute per player makes Bob's third trade trip the velocity limit.
        try (TestServer s = start(dir, "antiAbuseV2.velocity.maxTradesPerMinutePerPlayer=2")) {
            s.run("Alice /market sell diamond 10 5", "Bob /market instantbuy diamond 1");
            // A second buy from the same seller within the default pair cooldown is throttled.
            String pair = s.run("Bob /market instantbuy diamond 1");
            assertTrue(pair.contains("[Bob] Trade throttled (same pair/item cooldown).")
                    && pair.contains("[Bob] [ES] Anti-abuse warning: PAIR_ITEM_COOLDOWN (DIAMOND)"), pair);
            // Buying from Carol avoids the pair cooldown and is Bob's second trade this minute.
            s.run("Carol /market sell diamond 5 4.99", "Bob /market instantbuy diamond 1");
            String fast = s.run("Bob /market instantbuy diamond 1");
            assertTrue(fast.contains("[Bob] Trade throttled (velocity cooldown).")
                    && fast.contains("[Bob] [ES] Anti-abuse warning: VELOCITY_THROTTLE (side=a)"), fast);
            // Gold trades at $2, then a new ask goes up at $6.
            s.run("give Dave GOLD_INGOT 2", "Dave /market sell gold_ingot 1 2", "Alice /market instantbuy gold_ingot 1", "Dave /market sell gold_ingot 1 6");
            String odd = s.run("Carol /market instantbuy gold_ingot 1");
            // (6 − 2) / 2 = 200% above the last price. The trade is still executed with only a
            // warning.
            assertTrue(odd.contains("[Carol] [ES] Anti-abuse warning: PRICE_ANOMALY (dev=200.00% src=market_instant_buy mat=GOLD_INGOT)")
                    && odd.contains("[Carol] Bought 1 gold_ingot."), odd);
        }
    }

    @Test
    void tradingBackAndForthWithSeveralPartnersIsFlaggedAsWash() {
        // Two distinct counterparties are enough to trip the wash-graph check, and the pair
        // cooldown is off so the round trips can run back to back.
        try (TestServer s = start(dir, "antiAbuseV2.velocity.samePairItemCooldownSeconds=0", "antiAbuseV2.washGraph.uniqueCounterpartyThreshold=2")) {
            // Alice sells to and buys back from Bob, then does the same with Carol.
            s.run("Alice /market sell diamond 1 5", "Bob /market instantbuy diamond 1", "Bob /market sell diamond 1 5", "Alice /market instantbuy diamond 1",
                    "Alice /market sell diamond 1 5", "Carol /market instantbuy diamond 1", "Carol /market sell diamond 1 5", "Alice /market instantbuy diamond 1");
            // This next trade with Bob raises the warning for Alice.
            String wash = s.run("Alice /market sell diamond 1 5", "Bob /market instantbuy diamond 1");
            assertTrue(wash.contains("[Alice] [ES] Anti-abuse warning: WASH_GRAPH_RISK (source=market_instant_buy)"), wash);
        }
    }
}
