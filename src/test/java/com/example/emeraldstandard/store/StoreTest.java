/*
 * Drives the player store end to end through scripted TestServer commands: listing the held stack,
 * buying, cancelling, expiry, fees, taxes and credit tiers. Each test then checks the chat, screen
 * and inventory text that comes back. Every test starts a server in a JUnit temporary folder with
 * config overrides given as key=value strings. The sell helper replays the open, click and chat
 * steps of the listing screen. Assertions match substrings, so other output does not matter, but
 * exact wording, slot numbers and money formatting do.
 */
package com.example.emeraldstandard.store;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.TestServer;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreTest {
    /**
     * JUnit supplies a new empty folder for each test, and the server keeps its data there, so no
     * state carries from one test to the next.
     */
    @TempDir
    Path dir;

    /** Opens the store, presses "sell the item in hand" and types the price. */
    private static String sell(TestServer s, String who, String price) {
        return s.run(who + " /store", "click " + who + " 51", "chat " + who + " " + price);
    }

    private static void assertHas(String out, String... parts) {
        // Every part must appear somewhere in the output, in any order. On failure the message
        // dumps the whole output.
        for (String p : parts) assertTrue(out.contains(p), "missing \"" + p + "\" in:\n" + out);
    }

    @Test
    void listingTakesTheHandStackAndRefusesTyposEmptyHandsTheLimitAndIllegalItems() {
        // A limit of one listing means a single listing uses up Alice's quota, and illegal-item
        // blocking makes the barrier refusable.
        try (TestServer s = TestServer.start(dir, "store.maxListingsPerPlayer=1", "store.blockIllegalItems=true")) {
            // Slots 0, 1 and 2 hold the barrier, the diamonds and the dirt, and the hand points at
            // the diamonds.
            s.run("join Alice", "give Alice BARRIER 1", "give Alice DIAMOND 5", "give Alice DIRT 3", "hand Alice 1");
            // "12,5x" does not parse as a price, so nothing is listed and the diamonds stay in
            // hand.
            assertHas(sell(s, "Alice", "12,5x"), "[Alice] Invalid input: 12,5x");
            // A leading $ is accepted. The whole stack of five leaves slot 1, which is why the
            // inventory shows only slots 0 and 2.
            assertHas(sell(s, "Alice", "$12.50") + s.run("screen Alice", "inv Alice"), "[Alice] Listed for $12.50.",
                    "0: DIAMOND x5 | Price: $12.50 | Seller: Alice | Click to buy", "Inventory of Alice (hand: slot 1)\n0: BARRIER x1\n2: DIRT x3");
            // Slot 1 is now empty. Alice is also at her limit, yet the empty-hand message is the
            // one shown, so that check runs first.
            assertHas(sell(s, "Alice", "1"), "[Alice] Hold the item to sell in your main hand.");
            s.run("hand Alice 2");
            // Dirt is a legal item, so only the limit of one listing stops it.
            assertHas(sell(s, "Alice", "1"), "[Alice] You have reached your limit of 1 listings.");
            s.run("hand Alice 0");
            // The barrier is in hand and the limit is also reached, yet the illegal-item message
            // appears, so that check comes before the limit check.
            assertHas(sell(s, "Alice", "1"), "[Alice] That item cannot be sold in the store.");
            // Sets the held stack directly instead of using the give command. Ender pearls are
            // refused as well, and all 20 stay in slot 0.
            s.player("Alice").getInventory().setItemInMainHand(new ItemStack(Material.ENDER_PEARL, 20));
            assertHas(sell(s, "Alice", "1") + s.run("inv Alice"), "[Alice] That item cannot be sold in the store.", "0: ENDER_PEARL x20");
        }
    }

    @Test
    void aPlayerBrowsesAndBuysAListingWhenTheyCanPayForIt() {
        try (TestServer s = TestServer.start(dir)) {
            // Bob's one deposited emerald later shows as a $25.00 balance.
            s.run("join Alice", "join Bob", "give Alice DIAMOND 5", "give Bob EMERALD 3", "Bob /bank deposit 1");
            sell(s, "Alice", "30");
            // Alice's screen is still on the store after selling, so slot 0 is her own listing.
            assertHas(s.run("click Alice 0"), "[Alice] You cannot buy your own listing");
            // Bob's $25 falls short of the $30 price. Slot 49 of the store screen shows the
            // buyer's balance.
            assertHas(s.run("Bob /store", "click Bob 0"), "[Bob] Not enough balance ($30.00 needed).",
                    "0: DIAMOND x5 | Price: $30.00 | Seller: Alice | Click to buy", "49: EMERALD x1 \"Balance: $25.00\"");
            // Depositing Bob's other two emeralds brings him to $75. Paying $30 leaves him $45,
            // Alice receives the $30, and slot 22 shows the empty-store placeholder.
            assertHas(s.run("Bob /bank deposit all", "click Bob 0", "inv Bob", "Alice /store", "screen Alice"), "[Bob] Purchase complete.",
                    "22: PAPER x1 \"No listings\"", "Balance: $45.00", "Inventory of Bob (hand: slot 0)\n0: DIAMOND x5", "Balance: $30.00");
            // Anti-abuse may refuse a trade: the same pair and item again within its cooldown.
            s.run("give Alice DIAMOND 1");
            sell(s, "Alice", "1");
            // The throttled purchase leaves the new $1 listing in place.
            assertHas(s.run("Bob /store", "click Bob 0"), "[Bob] Trade throttled", "0: DIAMOND x1 | Price: $1.00");
        }
    }

    @Test
    void feesAndTaxesGoToTheTreasuryAndAFeeNeedsTheMoney() {
        // Carol's UUID becomes the treasury account, so every fee and tax shows up as Carol's
        // balance.
        String carol = Player.offlineUuid("Carol").toString();
        // Credit effects are off, so no tier scales the amounts. Diamonds get item-level fee and
        // tax settings.
        try (TestServer s = TestServer.start(dir, "credit.effects.enabled=false", "economy.treasuryAccount=" + carol,
                "market.fees.items.DIAMOND.buyTaxPercent=10", "market.fees.items.DIAMOND.sellTaxPercent=5", "market.fees.items.DIAMOND.listingFeeDollars=2")) {
            s.run("join Alice", "join Bob", "join Carol", "give Alice DIAMOND 5");
            // Alice has no bank balance yet, so the $2 fee fails and all five diamonds stay in
            // slot 0.
            assertHas(sell(s, "Alice", "1") + s.run("inv Alice"), "[Alice] Not enough balance for the listing fee ($2.00).", "0: DIAMOND x5");
            s.run("give Alice EMERALD 1", "give Bob EMERALD 1", "Alice /bank deposit 1", "Bob /bank deposit 1");
            // One emerald ($25) less the $2 listing fee leaves $23.
            assertHas(sell(s, "Alice", "10.01") + s.run("screen Alice"), "Balance: $23.00");
            // Buy tax: 10% of $10.01 rounded up is $1.01; sell tax: 5% rounded up is $0.51.
            assertHas(s.run("Bob /store", "click Bob 0", "Alice /store", "screen Alice", "Carol /store", "screen Carol"), "Balance: $13.98", "Balance: $32.50", "Balance: $3.52");
        }
    }

    @Test
    void theCreditTierScalesTheListingLimitAndFee() {
        // The base limit is two listings, and each iron sword listing costs a $1 fee before tier
        // scaling.
        try (TestServer s = TestServer.start(dir, "store.maxListingsPerPlayer=2", "market.fees.items.IRON_SWORD.listingFeeDollars=1")) {
            // Scores of 100 and 1100 put Alice and Bob in the two tiers described in the comment
            // below.
            s.run("join Alice", "join Bob", "console /creditscore set Alice 100", "console /creditscore set Bob 1100",
                    "give Alice IRON_SWORD 2", "give Bob IRON_SWORD 4", "give Alice EMERALD 1", "give Bob EMERALD 1",
                    "Alice /bank deposit 1", "Bob /bank deposit 1");
            // TERRIBLE: 2 x 0.5 listings, fee x 1.5; GREAT: 2 x 1.5 listings, fee x 0.8.
            sell(s, "Alice", "5");
            s.run("hand Alice 1");
            // Alice's limit is 2 × 0.5 = 1, so her second sword is refused. Her single fee is $1 ×
            // 1.5, and $25 − $1.50 = $23.50.
            assertHas(sell(s, "Alice", "5") + s.run("screen Alice"), "limit of 1 listings.", "Balance: $23.50");
            // Slots 0 to 2 give three listings, which fills Bob's limit of 2 × 1.5 = 3, at $1 ×
            // 0.8 each.
            for (int slot = 0; slot < 3; slot++) {
                s.run("hand Bob " + slot);
                sell(s, "Bob", "5");
            }
            s.run("hand Bob 3");
            // The fourth listing is refused, and $25 − 3 × $0.80 = $22.60.
            assertHas(sell(s, "Bob", "5") + s.run("screen Bob"), "limit of 3 listings.", "Balance: $22.60");
        }
    }

    @Test
    void theSellerCancelsAListingAndGetsTheItemBack() {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "give Alice DIAMOND 5");
            sell(s, "Alice", "3");
            // Slot 47 opens My Listings, where clicking a listing cancels it instead of buying it.
            assertHas(s.run("click Alice 47"), "My Listings\n0: DIAMOND x5 | Price: $3.00 | Seller: Alice | Click to cancel");
            // Cancelling puts all five diamonds back in slot 0 and empties the public store.
            assertHas(s.run("click Alice 0", "inv Alice"), "[Alice] Listing cancelled; the item is back with you.",
                    "22: PAPER x1 \"No listings\"", "Inventory of Alice (hand: slot 0)\n0: DIAMOND x5");
        }
    }

    @Test
    void anExpiredListingLeavesTheStoreAndGoesBackWhenItsSellerNextOpensIt() throws InterruptedException {
        // 0.00001 days is 864 ms.
        try (TestServer s = TestServer.start(dir, "store.listingExpiryDays=0.00001")) {
            s.run("join Alice", "join Bob", "give Alice DIAMOND 5", "give Alice DIRT 3");
            sell(s, "Alice", "3");
            // Waits in real time past the 864 ms expiry, since no ticks are run here.
            Thread.sleep(1000);
            s.run("hand Alice 1");
            // Opening the store to list the dirt returns the expired diamonds to slot 0, and only
            // the dirt remains listed.
            String out = sell(s, "Alice", "4") + s.run("screen Alice", "inv Alice", "Bob /store", "screen Bob");
            assertHas(out, "[Alice] 1 expired listing(s) returned to you.", "Inventory of Alice (hand: slot 1)\n0: DIAMOND x5",
                    "Player Store\n0: DIRT x3 | Price: $4.00");
            // The diamonds must not appear as a listing anywhere in the combined output.
            assertFalse(out.contains("DIAMOND x5 | Price"), out);

            // While its seller is away the expired stack waits, across a restart too.
            s.run("quit Alice");
            // The dirt listing expires in turn while Alice is offline.
            Thread.sleep(1000);
            // The restart reloads from the same folder, so the waiting return must survive being
            // saved and loaded.
            s.restart();
            // Bob sees no listings: the expired dirt is already off the store, though it has not
            // yet been returned.
            assertHas(s.run("join Bob", "Bob /store", "screen Bob"), "22: PAPER x1 \"No listings\"");
            // The dirt comes back only when Alice next opens the store, and it lands in slot 0.
            assertHas(s.run("join Alice", "Alice /store", "inv Alice"), "[Alice] 1 expired listing(s) returned to you.", "0: DIRT x3");
        }
    }

    @Test
    void aDisabledStoreRefusesToOpen() {
        try (TestServer s = TestServer.start(dir, "store.enabled=false")) {
            // With store.enabled=false the command replies with a refusal and leaves no screen
            // open.
            assertHas(s.run("join Alice", "Alice /store", "screen Alice"), "[Alice] The store is disabled.", "Alice has no screen open");
        }
    }
}
