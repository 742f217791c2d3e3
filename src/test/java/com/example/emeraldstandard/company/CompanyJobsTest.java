/*
 * Runs the company commands and screens through the test server. It covers the emerald cost and
 * name check on creation, director management by the owner, proposals with votes, escrow funding
 * on a timer, refunds to online and offline directors, and the screen buttons that do the same.
 * Most tests start from withAcme, where Alice has created Acme and added Bob as a director. Each
 * test gets its own temporary data folder.
 */
package com.example.emeraldstandard.company;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.TestServer;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompanyJobsTest {
    @TempDir
    Path dir;

    /**
     * Alice gets exactly the 15 emeralds that creation costs, so she has none left afterwards.
     */
    private static TestServer withAcme(Path dir) {
        TestServer s = TestServer.start(dir);
        s.run("join Alice", "join Bob", "give Alice EMERALD 15", "Alice /company create Acme", "Alice /company directors Acme add Bob");
        return s;
    }

    @Test
    void createCostsFifteenEmeraldsThenListAndInfo() {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice");
            assertTrue(s.run("Alice /company create Acme").contains("Creating a Ltd costs 15 emeralds in inventory."));
            s.run("give Alice EMERALD 20");
            assertTrue(s.run("Alice /company create Acme").contains("Created Ltd company (cost 15 emeralds)."));
            // The first attempt, before the gift, took nothing. 20 given minus the 15 cost leaves
            // 5, in slot 0.
            assertEquals("Inventory of Alice (hand: slot 0)\n0: EMERALD x5", s.run("inv Alice"));
            assertTrue(s.run("Alice /company create x!").contains("Invalid company name"));
            assertEquals("[Alice] Companies: Acme", s.run("Alice /company list"));
            String info = s.run("Alice /company info Acme");
            assertTrue(info.contains("Owner: Alice") && info.contains("notes=$0.00, emeralds=0") && info.contains("Directors: [Alice]"), info);
            assertTrue(s.run("Alice /company info Nope").contains("Company not found."));
        }
    }

    @Test
    void ownerManagesDirectors() {
        try (TestServer s = withAcme(dir)) {
            assertEquals("[Alice] Directors: [Alice, Bob]", s.run("Alice /company directors Acme list"));
            assertTrue(s.run("Bob /company directors Acme remove Alice").contains("Only owner (or OP) can remove directors."));
            assertTrue(s.run("Alice /company directors Acme remove Alice").contains("Cannot remove owner as director."));
            assertTrue(s.run("Alice /company directors Acme remove Bob").contains("Directors updated."));
            assertTrue(s.run("Alice /company directors Acme remove Bob").contains("That player is not a director."));
            assertEquals("[Alice] Directors: [Alice]", s.run("Alice /company directors Acme list"));
        }
    }

    @Test
    void aPassedProposalIsFundedFromOnlineDirectorsOnTheNextRetryAndANoMajorityFailsIt() {
        try (TestServer s = withAcme(dir)) {
            assertTrue(s.run("Alice /company propose Acme lender").contains("Proposal opened"));
            assertTrue(s.run("Alice /company propose Acme lender").contains("already an open proposal"));
            // Two yes votes out of two directors make a majority, but with nothing escrowed
            // funding is 0/100, so the proposal waits.
            assertTrue(s.run("Bob /company vote Acme lender yes").contains("(0/100). It remains pending."));
            s.run("give Alice EMERALD 30", "give Bob EMERALD 64", "give Bob EMERALD 64");
            // Funding happens on a timed retry: it has not run after 599 more ticks and runs on
            // the next one.
            assertFalse(s.run("tick 599").contains("funded"));
            assertTrue(s.run("tick 1").contains("proposal passed and was funded (100 emeralds)"));
            // Bob had 128 and kept 58, so 70 came from him and 30 from Alice, which makes the 100
            // needed. His first stack, in slot 0, is used up.
            assertEquals("Inventory of Bob (hand: slot 0)\n1: EMERALD x58", s.run("inv Bob"));
            assertTrue(s.run("Alice /company info Acme").contains("lenderAgency=true"));
            assertTrue(s.run("Alice /company bank Acme").contains("emeralds=100"));
            s.run("Alice /company propose Acme bank", "Bob /company vote Acme bank no");
            // Two no votes out of two directors fail the proposal, so a later yes finds nothing
            // open.
            assertTrue(s.run("Alice /company vote Acme bank no").contains("Vote recorded."));
            assertTrue(s.run("Alice /company vote Acme bank yes").contains("No open proposal for that action."));
        }
    }

    @Test
    void cancelRefundsEscrowAndQueuesItForAnOfflineDirector() throws Exception {
        try (TestServer s = withAcme(dir)) {
            // Bob goes offline first, so his refund has to be held until he returns.
            s.run("Alice /company propose Acme bank", "quit Bob");
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(s.folder(), "company.db"));
                 Statement st = c.createStatement()) {
                // Adds an escrow row holding 7 emeralds for each director straight into
                // company.db, giving the 14 shown next.
                st.executeUpdate("INSERT INTO company_proposal_escrow SELECT p.id, d.player_uuid, 7, 0 FROM company_proposals p "
                        + "JOIN company_directors d ON d.company_id = p.company_id");
            }
            s.run("Alice /company proposal status Acme bank");
            assertTrue(s.run("screen Alice").contains("Funding: 14/1000 emeralds"));
            s.run("join Bob");
            // Only the director who proposed can cancel, even though Bob is a director too.
            assertTrue(s.run("Bob /company cancel Acme bank").contains("Only the proposing director (or OP) can cancel."));
            s.run("quit Bob");
            // Alice is online, so her share is refunded at once.
            assertTrue(s.run("Alice /company cancel Acme bank").contains("[Alice] [ES] Refunded 7 emerald(s)"));
            s.run("join Bob");
            // The held refund appears with Bob's next command after rejoining, and his inventory
            // then holds exactly those 7.
            assertTrue(s.run("Bob /company list").contains("[Bob] [ES] You received 7 emerald(s) refunded"));
            assertEquals("Inventory of Bob (hand: slot 0)\n0: EMERALD x7", s.run("inv Bob"));
            // A second command shows no refund, so the held refund is delivered only once.
            assertFalse(s.run("Bob /company list").contains("refunded"));
        }
    }

    @Test
    void screensCreateProposeVoteAndCancel() {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "give Alice EMERALD 15", "Alice /company", "click Alice 49");
            assertTrue(s.run("chat Alice x!").contains("Invalid company name"));
            s.run("click Alice 49");
            String main = s.run("chat Alice Acme", "screen Alice");
            assertTrue(main.contains("Created Ltd company") && main.contains("0: WRITABLE_BOOK x1 \"Acme\""), main);
            s.run("Alice /company directors Acme add Bob", "Alice /company gui");
            assertTrue(s.run("click Alice 0").contains("Company: Acme"));
            // Clicking yes twice gives the same reply, and the tally below counts the vote once.
            assertTrue(s.run("click Alice 14").contains("Lender proposal YES action applied."));
            assertTrue(s.run("click Alice 14").contains("Lender proposal YES action applied."));
            assertTrue(s.run("click Alice 11").contains("Votes YES=1, NO=0 | Majority needed: 2 of 2"));
            // Slot 48 turns Alice's yes into a no instead of adding a second vote.
            assertTrue(s.run("click Alice 48").contains("Votes YES=0, NO=1"));
            assertTrue(s.run("click Alice 50").contains("Proposal cancelled."));
            assertTrue(s.run("click Alice 30").contains("[Alice] Directors: [Alice, Bob]"));
            assertTrue(s.run("click Alice 10").contains("Company bank for Acme"));
            // With the status enabled, the button tells so instead of trying to vote.
            s.run("give Alice EMERALD 100", "click Alice 14", "Bob /company vote Acme lender yes");
            assertTrue(s.run("click Alice 14").contains("Status already enabled."));
            assertTrue(s.run("click Alice 49").contains("Company Manager"));
        }
    }
}
