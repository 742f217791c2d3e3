/*
 * Checks the two admin tools. A diagnostics command prints the plugin and config versions, the
 * emerald price and rate, the company count and the loan state. An export command writes named
 * datasets as CSV or HTML files into an exports folder under the server folder. Both are driven by
 * TestServer commands, and the export test then reads the written files to check their headers and
 * rows.
 */
package com.example.emeraldstandard.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugCommandsTest {
    @TempDir
    Path dir;

    @Test
    void diagnosticsReportForAdminsOnly() {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "join Bob", "op Alice", "give Alice EMERALD 15", "Alice /company create Acme");
            String r = s.run("Alice /esdiag");
            // The report opens with the plugin and config versions.
            assertTrue(r.startsWith("[Alice] EmeraldStandard 1.1.3, configVersion 9"), r);
            // With no backing settings the economy line shows the fixed $25.00 emerald.
            assertTrue(r.contains("[Alice] Economy: emerald price $25.00, rate $25.00 (FIXED)"), r);
            assertTrue(r.contains("[Alice] Companies: 1"), r);
            // Loans are reported off because the treasury is not configured in this server.
            assertTrue(r.contains("[Alice] Loans: off"), r);
            // Bob is not an operator and gets only the refusal line.
            assertEquals("[Bob] You don't have permission.", s.run("Bob /esdiag"));
        }
    }

    @Test
    void exportsDatasetsAsCsvAndHtml() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alice", "op Alice", "give Alice EMERALD 15", "Alice /company create Acme", "Alice /company propose Acme bank");
            // The reply gives the row count and the format; csv is used when no format is named.
            assertTrue(s.run("Alice /esexport companies").contains("(1 rows, csv)"));
            assertTrue(s.run("Alice /esexport abuse html").contains("(0 rows, html)"));
            // pricehistory takes a material, which also names the file.
            assertTrue(s.run("Alice /esexport pricehistory emerald html 5").contains("Exported pricehistory to price_history_emerald_"));
            assertTrue(s.run("Alice /esexport pricehistory").contains("Usage: /esexport pricehistory <material>"));
            // An unknown dataset name is answered with a failure message.
            assertTrue(s.run("Alice /esexport nothing").contains("Export failed: Unknown export dataset."));
            File[] out = new File(s.folder(), "exports").listFiles();
            String csv = "", html = "";
            // Files are picked out by name prefix. If no company_proposals file was written, csv
            // stays empty and the header check fails.
            for (File f : out) {
                if (f.getName().startsWith("company_proposals")) csv = Files.readString(f.toPath());
                if (f.getName().startsWith("price_history_emerald")) html = Files.readString(f.toPath());
            }
            assertTrue(csv.startsWith("id,company_id,kind,proposer_uuid,cost_emeralds,status,created_at,resolved_at\n"), csv);
            // The proposal typed as "bank" is stored with kind BANK.
            assertTrue(csv.contains(",BANK,"), csv);
            assertTrue(html.contains("<th>material</th>") && html.contains("<td>EMERALD</td>"), html);
        }
    }
}
