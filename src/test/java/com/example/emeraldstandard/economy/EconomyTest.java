/*
 * Tests the emerald-backed bank: deposits and withdrawals, balances, company bank accounts and the
 * emerald rate under each backing mode. These are driven by TestServer commands, with a local HTTP
 * server supplying exchange rates from a JSON file where a mode needs them. The overdraft and
 * interest tests instead build EconomyService directly with chosen InterestSettings. To fake
 * elapsed time they move an account's last_interest_at back in economy.db, so each accrual needs a
 * first applyInterest that stamps the time before any rewind. Each server runs in its own
 * temporary folder.
 */
package com.example.emeraldstandard.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.TestServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.RatesServer;

class EconomyTest {
    @TempDir
    Path dir;

    @Test
    void balanceAndBankShowBalanceAndRate() {
        // A fixed $30 emerald makes two deposited emeralds worth $60.00, and the bank screen
        // quotes that rate.
        try (TestServer s = TestServer.start(dir, "economy.backing.fixedEmeraldPriceDollars=30")) {
            String out = s.run("join Alice", "join Bob", "give Alice EMERALD 2", "Alice /bank deposit 2", "Alice /balance", "Bob /balance", "Alice /bank");
            assertTrue(out.contains("[Alice] Balance: $60.00\n[Bob] Balance: $0.00\n[Alice] Balance: $60.00 | 1 emerald = $30.00"), out);
        }
    }

    @Test
    void depositTakesEmeraldsFromTheInventory() {
        try (TestServer s = TestServer.start(dir)) {
            // Deposits need emeralds in the inventory. Depositing 5 of the 12 gives $125.00, and
            // the request for 8 is refused with 7 left. "all" then takes the remaining 7, for 12 x
            // $25 = $300.00.
            String out = s.run("join Alice", "Alice /bank deposit 5", "give Alice EMERALD 12", "Alice /bank deposit 5",
                    "Alice /bank deposit 8", "Alice /bank deposit all", "inv Alice");
            assertTrue(out.contains("[Alice] You have no emeralds to deposit.\n[Alice] Deposited 5 emerald(s). Balance: $125.00\n"
                    + "[Alice] You have only 7 emeralds.\n[Alice] Deposited all your emeralds. Balance: $300.00\nInventory of Alice (hand: slot 0)"), out);
            // Nothing follows the inventory header, so no emeralds remain.
            assertTrue(out.endsWith("(hand: slot 0)"), out);
        }
    }

    @Test
    void withdrawGivesEmeraldsOnlyForEnoughBalance() {
        try (TestServer s = TestServer.start(dir)) {
            // Three emeralds give $75.00, and the first withdrawal of 2 leaves $25.00. The second
            // withdrawal fails because 2 emeralds cost $50.00.
            String out = s.run("join Alice", "give Alice EMERALD 3", "Alice /bank deposit all", "Alice /bank withdraw 2",
                    "Alice /bank withdraw 2", "Alice /balance", "inv Alice");
            assertTrue(out.contains("[Alice] Withdrew 2 emerald(s). Balance: $25.00\n[Alice] Not enough balance for 2 emerald(s): $50.00.\n"
                    + "[Alice] Balance: $25.00"), out);
            // The two withdrawn emeralds are in slot 0.
            assertTrue(out.endsWith("0: EMERALD x2"), out);
            // Completion for "/bank w" returns both subcommands, not only those starting with w,
            // and deposit offers "all".
            assertEquals("[deposit, withdraw]\n[all]", s.run("tab Alice /bank w", "tab Alice /bank deposit a"));
        }
    }

    @Test
    void withdrawalsTurnedOff() {
        try (TestServer s = TestServer.start(dir, "economy.allowWithdrawEmeralds=false")) {
            String out = s.run("join Alice", "give Alice EMERALD 1", "Alice /bank deposit 1", "Alice /bank withdraw 1", "Alice /balance");
            // With withdrawals off, the request is refused and the $25.00 stays in the bank.
            assertTrue(out.endsWith("[Alice] Withdrawing emeralds is turned off on this server.\n[Alice] Balance: $25.00"), out);
        }
    }

    @Test
    void interestSweepPaysOnlinePlayers() throws Exception {
        // At $1,000,000 an emerald, 64 emeralds bank $64,000,000. With that balance and the huge
        // rate, one-second periods give a visible gain, and the sweep runs every second.
        try (TestServer s = TestServer.start(dir, "economy.backing.fixedEmeraldPriceDollars=1000000", "economy.interest.enabled=true",
                "economy.interest.apyPercent=1000000.0", "economy.interest.compoundPeriodSeconds=1", "economy.interest.applyOnlineEverySeconds=1")) {
            s.run("join Alice", "join Bob", "give Alice EMERALD 64", "give Bob EMERALD 64", "Alice /bank deposit all", "Bob /bank deposit all", "tick 20");
            // Sleeping past one second lets a whole compounding period pass before the next sweep.
            Thread.sleep(1100);
            // Bob quits before the second sweep, so only Alice is online to be paid.
            String out = s.run("quit Bob", "tick 20", "Alice /balance", "join Bob", "Bob /balance");
            assertFalse(out.contains("[Alice] Balance: $64000000.00"), out);
            // Alice's balance has moved off the exact deposit but still begins with the same
            // digits.
            assertTrue(out.contains("[Alice] Balance: $640000"), out);
            // Bob, offline during the sweep, still shows the exact deposit after rejoining.
            assertTrue(out.contains("[Bob] Balance: $64000000.00"), out);
        }
    }

    @Test
    void companyBankRunsThroughTheEconomy() {
        try (TestServer s = TestServer.start(dir)) {
            // Company notes go 50 - 10 + 50 - 25 - 20 = $45, and company emeralds go 6 - 1 - 2 + 1
            // = 4, with each conversion at $25. The $9999 payout is refused. Alice's own $100 from
            // four emeralds ends at 100 - 50 + 10 = $60.
            String out = s.run("join Alice", "join Bob", "give Alice EMERALD 25", "Alice /company create Acme", "Alice /bank deposit 4",
                    "Alice /company bank Acme depositem 6", "Alice /company bank Acme withdrawem 1", "Alice /company bank Acme depositnotes 50",
                    "Alice /company bank Acme withdrawnotes 10", "Alice /company bank Acme converteton 2", "Alice /company bank Acme convertnote 1",
                    "Alice /company bank Acme pay Bob 20 wages", "Alice /company bank Acme pay Bob 9999", "Alice /company bank Acme",
                    "Alice /company bank Acme ledger 3", "Alice /balance", "Bob /balance");
            assertTrue(out.contains("[Alice] Company bank has insufficient notes balance.\n[Alice] Company bank for Acme: notes=$45.00, emeralds=4"), out);
            // Each ledger row shows the signed change in emeralds and in notes.
            assertTrue(out.contains("| PAYOUT_NOTES | e=0 | n=$-20.00 | actor=") && out.contains("| CONVERT_N_TO_E | e=1 | n=$-25.00")
                    && out.contains("| CONVERT_E_TO_N | e=-2 | n=$50.00"), out);
            assertTrue(out.endsWith("[Alice] Balance: $60.00\n[Bob] Balance: $20.00"), out);
        }
    }

    @Test
    void rateInEachBackingMode() throws Exception {
        // Port 0 lets the operating system choose a free port. The endpoint setting built next
        // points the plugin at that port.
        HttpServer rates = RatesServer.start(0, Path.of("stubs/rates.json"));
        String ep = "economy.backing.externalData.endpoint=http://127.0.0.1:" + rates.getAddress().getPort() + "/latest";
        try {
            // Each rate check starts its own server in a subfolder and returns the quoted price.
            assertEquals("$30.00", rate("fixed", "economy.backing.fixedEmeraldPriceDollars=30"));
            // The market quotes the emerald at its bootstrap price, economy.emeraldPriceDollars.
            assertEquals("$40.00", rate("market", "economy.emeraldPriceDollars=40", "economy.backing.mode=MARKET"));
            // Hybrid mode blends 60% of the $40 market price with 40% of the $25 fixed price: 24 +
            // 10 = 34.
            assertEquals("$34.00", rate("hybrid", "economy.emeraldPriceDollars=40", "economy.backing.mode=HYBRID",
                    "economy.backing.hybrid.marketWeightPercent=60"));
            // The price of 46 EUR per emerald is converted to dollars with the rate the local
            // server returns.
            assertEquals("$50.00", rate("fiat", "economy.backing.mode=FIAT", "economy.backing.fiat.currency=EUR",
                    "economy.backing.fiat.amountPerEmerald=46", "economy.backing.externalData.enabled=true", ep));
            assertEquals("$23.00", rate("fiatEur", "economy.backing.mode=FIAT", "economy.backing.externalData.baseCurrency=EUR",
                    "economy.backing.externalData.enabled=true", ep));
            // A configured basket replaces the default one (USD 25) whole.
            assertEquals("$30.00", rate("basket", "economy.backing.mode=BASKET", "economy.backing.externalData.enabled=true", ep,
                    "economy.backing.basket.components={EUR: 9.2, GBP: 7.9, JPY: 1570}"));
            // Without exchange rates only the base currency converts.
            assertEquals("$25.00", rate("basketOffline", "economy.backing.mode=BASKET", "economy.backing.basket.components={USD: 25, EUR: 0}"));
            // Without external data, the FIAT mode quotes economy.emeraldPriceDollars.
            assertEquals("$20.00", rate("fiatOffline", "economy.emeraldPriceDollars=20", "economy.backing.mode=FIAT", "economy.backing.fiat.currency=EUR"));
        } finally {
            // The rates server is stopped however the assertions end.
            rates.stop(0);
        }
    }

    @Test
    void failedRateFetchKeepsTheLastGoodRateElseTheFallback() throws Exception {
        HttpServer rates = RatesServer.start(0, Path.of("stubs/rates.json"));
        String ep = "economy.backing.externalData.endpoint=http://127.0.0.1:" + rates.getAddress().getPort() + "/latest";
        // A refresh every second means the 20 ticks later in the test are enough for a second
        // fetch attempt.
        String[] fiat = {"economy.emeraldPriceDollars=20", "economy.backing.mode=FIAT", "economy.backing.fiat.currency=GBP",
                "economy.backing.fiat.amountPerEmerald=7.9", "economy.backing.externalData.enabled=true",
                "economy.backing.externalData.refreshSeconds=1"};
        try (TestServer s = TestServer.start(dir.resolve("a"), concat(fiat, ep))) {
            String first = s.run("join Alice", "Alice /bank");
            // 7.9 GBP per emerald is quoted as $10.00 from the served rates.
            assertTrue(first.endsWith("= $10.00"), s.out());
            rates.stop(0);
            String out = s.run("tick 20", "Alice /bank");
            // Once the rates server stops, the failed refresh keeps the last good rate of 1000
            // cents.
            assertTrue(out.contains("Emerald rate refresh failed, keeping 1000 cents") && out.endsWith("= $10.00"), out);
        } finally {
            rates.stop(0);
        }
        // A new folder, with the rates server already stopped, means no fetch ever succeeds. The
        // rate is therefore the $20 emeraldPriceDollars value, 2000 cents.
        try (TestServer s = TestServer.start(dir.resolve("b"), concat(fiat, ep))) {
            assertTrue(s.run("join Alice", "Alice /bank").endsWith("= $20.00"));
            assertTrue(s.out().contains("Emerald rate refresh failed, keeping 2000 cents"), s.out());
        }
    }

    @Test
    void noOverdraftEvenFromManyThreads() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            // Interest is off, so only deposits and withdrawals change the balance.
            EconomyService e = economy(s, new InterestSettings(false, 0, 1, 0, -1));
            UUID a = UUID.randomUUID();
            // An unknown account has nothing to take, yet a zero withdrawal succeeds.
            assertFalse(e.withdraw(a, 1));
            assertTrue(e.withdraw(a, 0));
            e.deposit(a, 500);
            // Negative amounts and amounts over the balance both fail.
            assertFalse(e.withdraw(a, -1));
            assertFalse(e.withdraw(a, 501));
            AtomicInteger ok = new AtomicInteger();
            Thread[] ts = new Thread[10];
            for (int i = 0; i < ts.length; i++) {
                // Ten threads race to take 100 cents each from 500. Exactly five may succeed, and
                // the balance must end at zero, never below.
                ts[i] = new Thread(() -> { if (e.withdraw(a, 100)) ok.incrementAndGet(); });
                ts[i].start();
            }
            for (Thread t : ts) t.join();
            assertEquals(5, ok.get());
            assertEquals(0, e.getBalanceCents(a));
            // The directly built service is closed before the server is.
            e.close();
        }
    }

    @Test
    void interestCompoundsWholePeriodsWithinMinimumAndCap() throws Exception {
        // A 365-day year in seconds, used as the compounding period of all three services.
        long year = 31_536_000L;
        try (TestServer s = TestServer.start(dir)) {
            // A period of one year at 10% pays 10% a period.
            EconomyService free = economy(s, new InterestSettings(true, 10.0, year, 100_000, -1));
            EconomyService capped = economy(s, new InterestSettings(true, 10.0, year, 0, 105_000));
            EconomyService off = economy(s, new InterestSettings(false, 10.0, year, 0, -1));
            // 100,000 x 1.1 x 1.1 = 121,000, and the extra half period pays nothing.
            assertEquals(121_000, accrue(s, free, 100_000, 2.5), "compounds two whole periods");
            assertEquals(50_000, accrue(s, free, 50_000, 3), "below the minimum");
            // The balance reaches 110,000 after the first period. Each of the next two periods
            // pays 10,500 on the 105,000 cap, for 131,000.
            assertEquals(131_000, accrue(s, capped, 100_000, 3), "compounds up to the cap, then pays on the cap");
            // Above the cap from the start, each of the two periods pays 10,500.
            assertEquals(221_000, accrue(s, capped, 200_000, 2), "pays on the cap only");
            assertEquals(100_000, accrue(s, off, 100_000, 3), "disabled");
            // The half period left over stays for the next accrual.
            UUID a = UUID.randomUUID();
            free.deposit(a, 100_000);
            free.applyInterest(a);
            assertEquals(100_000, free.getBalanceCents(a), "the first call only stamps the time");
            // Half a year in milliseconds, the unit of last_interest_at.
            rewind(s, a, year * 1000 / 2);
            free.applyInterest(a);
            // Half a period pays nothing yet.
            assertEquals(100_000, free.getBalanceCents(a));
            rewind(s, a, year * 1000 / 2);
            free.applyInterest(a);
            // The second half completes one whole period and pays 10%.
            assertEquals(110_000, free.getBalanceCents(a));
            for (EconomyService e : new EconomyService[]{free, capped, off}) e.close();
        }
    }

    /**
     * Each call uses its own subfolder, so the servers share no data. The rate is whatever follows
     * the last "= " in the bank output.
     */
    private String rate(String folder, String... settings) {
        try (TestServer s = TestServer.start(dir.resolve(folder), settings)) {
            String out = s.run("join Alice", "Alice /bank");
            return out.substring(out.lastIndexOf("= ") + 2);
        }
    }

    /**
     * Returns a new array of a with b appended, leaving a as it was for the second server.
     */
    private static String[] concat(String[] a, String b) {
        String[] out = java.util.Arrays.copyOf(a, a.length + 1);
        out[a.length] = b;
        return out;
    }

    /**
     * Builds an extra EconomyService on the running plugin with the given interest settings. init
     * runs here, and the caller must close the service.
     */
    private static EconomyService economy(TestServer s, InterestSettings interest) throws Exception {
        Plugin p = s.host().plugin();
        EconomyService e = new EconomyService(p, new MoneyItem(p), 2500, interest);
        e.init();
        return e;
    }

    /** A new account's balance after one accrual that many periods after the stamping call. */
    private static long accrue(TestServer s, EconomyService e, long cents, double periods) throws Exception {
        UUID a = UUID.randomUUID();
        e.deposit(a, cents);
        e.applyInterest(a);
        // 31,536,000,000 ms is one 365-day year, so 2.5 periods moves the stamp back two and a
        // half years.
        rewind(s, a, (long) (periods * 31_536_000_000L));
        e.applyInterest(a);
        return e.getBalanceCents(a);
    }

    /**
     * Moves the account's interest stamp back by ms milliseconds, so the next applyInterest sees
     * that much time as elapsed.
     */
    private static void rewind(TestServer s, UUID a, long ms) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(s.folder(), "economy.db").getAbsolutePath());
             PreparedStatement ps = c.prepareStatement("UPDATE accounts SET last_interest_at = last_interest_at - ? WHERE uuid = ?")) {
            ps.setLong(1, ms);
            ps.setString(2, a.toString());
            ps.executeUpdate();
        }
    }
}
