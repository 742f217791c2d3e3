package com.example.emeraldstandard.store;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.TestServer;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreTest {
    @TempDir
    Path dir;

    /** Opens the store, presses "sell the item in hand" and types the price. */
    private static String sell(TestServer s, String who, String price) {
        return s.run(who + " /store", "click " + who + " 51", "chat " + who + " " + price);
    }

    private static void assertHas(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), "missing \"" + p + "\" in:\n" + out);
    }

    @Test
    void listingTakesTheHandStackAndRefusesTyposEmptyHandsTheLimitAndIllegalItems() {
        try (TestServer s = TestServer.start(dir, "store.maxListingsPerPlayer=1", "store.blockIllegalItems=true")) {
            s.run("join Alice", "give Alice BARRIER 1", "give Alice DIAMOND 5", "give Alice DIRT 3", "hand Alice 1");
            assertHas(sell(s, "Alice", "12,5x"), "[Alice] Invalid input: 12,5x");
            assertHas(sell(s, "Alice", "$12.50") + s.run("screen Alice", "inv Alice"), "[Alice] Listed for $12.50.",
                    "0: DIAMOND x5 | Price: $12.50 | Seller: Alice | Click to buy", "Inventory of Alice (hand: slot 1)\n0: BARRIER x1\n2: DIRT x3");
            assertHas(sell(s, "Alice", "1"), "[Alice] Hold the item to sell in your main hand.");
            s.run("hand Alice 2");
            assertHas(sell(s, "Alice", "1"), "[Alice] You have reached your limit of 1 listings.");
            s.run("hand Alice 0");
            assertHas(sell(s, "Alice", "1"), "[Alice] That item cannot be sold in the store.");
            s.player("Alice").getInventory().setItemInMainHand(new ItemStack(Material.ENDER_PEARL, 20));
            assertHas(sell(s, "Alice", "1") + s.run("inv Alice"), "[Alice] That item cannot be sold in the store.", "0: ENDER_PEARL x20");
        }
    }

    @Test
    void theSellerCancelsAListingAndGetsTheItemBack() {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "give Alice DIAMOND 5");
            sell(s, "Alice", "3");
            assertHas(s.run("click Alice 47"), "My Listings\n0: DIAMOND x5 | Price: $3.00 | Seller: Alice | Click to cancel");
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
            Thread.sleep(1000);
            s.run("hand Alice 1");
            String out = sell(s, "Alice", "4") + s.run("screen Alice", "inv Alice", "Bob /store", "screen Bob");
            assertHas(out, "[Alice] 1 expired listing(s) returned to you.", "Inventory of Alice (hand: slot 1)\n0: DIAMOND x5",
                    "Player Store\n0: DIRT x3 | Price: $4.00");
            assertFalse(out.contains("DIAMOND x5 | Price"), out);

            // While its seller is away the expired stack waits, across a restart too.
            s.run("quit Alice");
            Thread.sleep(1000);
            s.restart();
            assertHas(s.run("join Bob", "Bob /store", "screen Bob"), "22: PAPER x1 \"No listings\"");
            assertHas(s.run("join Alice", "Alice /store", "inv Alice"), "[Alice] 1 expired listing(s) returned to you.", "0: DIRT x3");
        }
    }

    @Test
    void aDisabledStoreRefusesToOpen() {
        try (TestServer s = TestServer.start(dir, "store.enabled=false")) {
            assertHas(s.run("join Alice", "Alice /store", "screen Alice"), "[Alice] The store is disabled.", "Alice has no screen open");
        }
    }
}
