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
            assertTrue(asked.contains("[Alice] Enter company name") && asked.contains("has no screen open"), asked);
            String bad = s.run("chat Alice !!");
            assertTrue(bad.contains("[Alice] Invalid company name"), bad);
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
}
