/*
 * Drives the chat prompts that screens open: a click asks a question, the player's next chat line
 * answers it instead of reaching others, and the screen reacts. One test covers the company-name
 * prompt with a bad name, a good name and cancel. The other covers order-book search, a material
 * change and a custom fill quantity, including typos.
 */
package com.example.emeraldstandard.chat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatPromptManagerTest {
    @TempDir
    Path dir;

    @Test
    void companyCreatePromptTakesTheNextLineOnlyAndCancelReopensTheScreen() {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "give Alice EMERALD 15", "Alice /company");
            String asked = s.run("click Alice 49");
            // Asking the question closes the screen, so the host reports no screen open while the
            // prompt waits.
            assertTrue(asked.contains("[Alice] Enter company name") && asked.contains("has no screen open"), asked);
            String bad = s.run("chat Alice !!");
            assertTrue(bad.contains("[Alice] Invalid company name"), bad);
            // Bob must not see the answer, which shows the prompt consumed the line instead of
            // broadcasting it.
            assertFalse(bad.contains("[Bob]"), bad);
            // The prompt ended with the bad name, so this line is chat again.
            assertTrue(s.run("chat Alice hello").contains("[Bob] <Alice> hello"));

            s.run("Alice /company", "click Alice 49");
            String made = s.run("chat Alice Acme", "Alice /company list");
            assertTrue(made.contains("[Alice] Created Ltd company") && made.contains("Acme"), made);

            s.run("Alice /company", "click Alice 49");
            String back = s.run("chat Alice cancel", "screen Alice");
            assertTrue(back.contains("Company Manager"), back);
            assertFalse(back.contains("[Bob]"), back);
        }
    }

    @Test
    void orderBookPromptsSearchChangeMaterialAndTakeACustomQuantity() {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "give Bob DIAMOND 10", "Bob /market sell diamond 10 5", "Alice /market book diamond");
            // The partial text "DIA" finds the diamond sell order, while a misspelled full name
            // finds nothing.
            assertTrue(s.run("click Alice 42", "chat Alice DIA", "screen Alice").contains("0: DIAMOND x1 \"SELL 10 @ $5.00\""));
            assertTrue(s.run("click Alice 42", "chat Alice DIAMOMD", "screen Alice").contains("No matching orders"));

            String typo = s.run("click Alice 49", "chat Alice emerld", "screen Alice");
            // After an unknown material, the book stays on the material it showed before.
            assertTrue(typo.contains("[Alice] Unknown material.") && typo.contains("Order Book: Diamond"), typo);
            assertTrue(s.run("click Alice 49", "chat Alice emerald", "screen Alice").contains("Order Book: Emerald"));

            s.run("click Alice 49", "chat Alice diamond", "click Alice 0", "click Alice 26");
            assertTrue(s.run("chat Alice 3", "screen Alice").contains("Qty: 3 |"));
            s.run("click Alice 26");
            String bad = s.run("chat Alice three", "screen Alice");
            // A non-numeric quantity keeps the confirmation screen open rather than closing it.
            assertTrue(bad.contains("[Alice] Invalid input: three") && bad.contains("Confirm Order Fill"), bad);
        }
    }
}
