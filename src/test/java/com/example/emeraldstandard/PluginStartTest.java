/*
 * Boots the plugin in a temporary folder and checks that it logs its start, registers each listed
 * command and answers a player's tier query. It then edits the saved config.yml, restarts on the
 * same folder, and checks that the edited tax multiplier is used and that the market database file
 * exists.
 */
package com.example.emeraldstandard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {
    @TempDir
    Path dir;

    @Test
    void startsWithEveryCommandAndKeepsItsFilesAcrossRestarts() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            assertTrue(s.out().contains("[LOG] EmeraldStandard 1.1.3 enabled."));
            for (String c : new String[]{"tpa", "tpaccept", "tpdeny", "bank", "balance", "market", "marketstats", "store",
                    "sethome", "home", "creditscore", "loan", "company", "esexport", "treasury", "esdiag"}) {
                // The command name is the assertion message, so a failure names the missing
                // command.
                assertTrue(s.host().plugin().getCommand(c) != null, c);
            }
            String tiers = s.run("join Alice", "Alice /creditscore tiers");
            assertTrue(tiers.contains("[Alice] GREAT: buyTax x0.80"), tiers);
            // The saved config holds every default; a changed value survives the restart.
            String saved = Files.readString(new File(s.folder(), "config.yml").toPath());
            assertTrue(saved.contains("retentionBuckets: 2016"), saved);
            // The replace matches only the exact indentation in the saved file; if it doesn't
            // match, the file is unchanged and the 0.70 check fails.
            Files.writeString(new File(s.folder(), "config.yml").toPath(), saved.replace("great:\n        buyTaxMultiplier: 0.8", "great:\n        buyTaxMultiplier: 0.7"));
            s.restart();
            assertTrue(s.run("join Alice", "Alice /creditscore tiers").contains("GREAT: buyTax x0.70"));
            assertTrue(new File(s.folder(), "market.db").isFile());
        }
    }
}
