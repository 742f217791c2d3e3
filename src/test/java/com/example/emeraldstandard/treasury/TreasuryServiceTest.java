package com.example.emeraldstandard.treasury;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TreasuryServiceTest {
    private static final String ACCOUNT = "economy.treasuryAccount=00000000-0000-0000-0000-00000000beef";

    @TempDir
    Path dir;

    @Test
    void statusLedgerMintAndBurnForAdminsOnlyAndAsConfigAllows() throws Exception {
        try (TestServer s = TestServer.start(dir, ACCOUNT, "treasury.enabled=true", "treasury.minting.enabled=true",
                "treasury.admin.allowBurnCommand=false")) {
            s.run("join Alice", "join Bob", "op Alice");
            String refused = s.run("Bob /treasury", "Bob /treasury ledger", "Bob /treasury mint 5", "Bob /treasury burn 5");
            assertTrue(refused.lines().allMatch("[Bob] You don't have permission."::equals) && refused.lines().count() == 4, refused);
            String done = s.run("Alice /treasury mint $100", "Alice /treasury burn 10", "Alice /treasury");
            assertTrue(done.contains("[Alice] Minted $100.00.") && done.contains("[Alice] Burning by command is not allowed."), done);
            assertTrue(done.contains("[Alice] Treasury: enabled\n[Alice] Balance: $100.00\n[Alice] Reserve: $0.00\n"
                    + "[Alice] Spendable: $100.00\n[Alice] Minted outstanding: $100.00"), done);

            File cfg = new File(s.folder(), "config.yml");
            Files.writeString(cfg.toPath(), Files.readString(cfg.toPath()).replace("allowMintCommand: true", "allowMintCommand: false")
                    .replace("allowBurnCommand: false", "allowBurnCommand: true"));
            s.restart();
            String after = s.run("join Alice", "op Alice", "Alice /treasury mint 5", "Alice /treasury burn 40", "Alice /treasury ledger 5");
            assertTrue(after.contains("[Alice] Minting by command is not allowed.") && after.contains("[Alice] Burned $40.00."), after);
            assertTrue(after.contains("[Alice] Treasury ledger (latest 2):") && after.contains("| BURN | $40.00 | admin burn by Alice")
                    && after.contains("| MINT | $100.00 | admin mint by Alice"), after);
        }
    }

    @Test
    void mintStaysWithinOutstandingAndDailyCapsAndAReserveBreachTellsOperators() {
        try (TestServer s = TestServer.start(dir, ACCOUNT, "treasury.enabled=true", "treasury.minting.enabled=true",
                "treasury.minting.maxOutstandingDollars=200", "treasury.minting.maxPerDayDollars=250", "treasury.reserve.dollars=50")) {
            s.run("join Alice", "op Alice", "Alice /treasury mint 150");
            assertTrue(s.run("Alice /treasury mint 60").contains("pass the outstanding mint cap of $200.00"));
            String ok = s.run("Alice /treasury burn 100", "Alice /treasury mint 100");
            assertTrue(ok.contains("Burned $100.00.") && ok.contains("Minted $100.00."), ok);
            assertTrue(s.run("Alice /treasury mint 10").contains("pass the daily mint cap of $250.00"));
            assertTrue(s.run("Alice /treasury").contains("Spendable: $100.00"));
            String breach = s.run("Alice /treasury burn 120", "Alice /treasury");
            assertTrue(breach.contains("[Alice] [ES] Treasury balance $30.00 is below its reserve of $50.00.")
                    && breach.contains("Spendable: $0.00"), breach);
            // Within the cooldown a second breach is not told again.
            assertFalse(s.run("Alice /treasury burn 5").contains("below its reserve"));
        }
        try (TestServer s = TestServer.start(dir.resolve("off"), ACCOUNT, "treasury.enabled=true")) {
            assertTrue(s.run("join Alice", "op Alice", "Alice /treasury mint 10").contains("[Alice] Minting is disabled."));
        }
    }

    @Test
    void exportsWriteTreasuryAndCreditRows() {
        try (TestServer s = TestServer.start(dir, ACCOUNT, "treasury.enabled=true", "treasury.minting.enabled=true")) {
            s.run("join Alice", "op Alice", "Alice /treasury mint 10", "Alice /treasury burn 1", "Alice /creditscore adjust Alice 3 bonus");
            String out = s.run("Alice /esexport treasury", "Alice /esexport credit");
            assertTrue(out.contains("Exported treasury to treasury_ledger_") && out.contains("(2 rows, csv)"), out);
            assertTrue(out.contains("Exported credit to credit_events_") && out.contains("(1 rows, csv)"), out);
        }
    }
}
