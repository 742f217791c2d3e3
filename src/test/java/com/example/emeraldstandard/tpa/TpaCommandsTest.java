/*
 * Exercises the teleport-request commands on a TestServer. It covers a request, acceptance or
 * denial by the target, and tab completion of pending requesters. It also covers expiry counted in
 * ticks from the most recent request and the loss of a request when the requester quits.
 */
package com.example.emeraldstandard.tpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TpaCommandsTest {
    @TempDir
    Path dir;

    @Test
    void acceptTeleportsTheRequesterAndDenyDoesNot() {
        try (TestServer s = TestServer.start(dir)) {
            // Bob is moved away from the origin, so a successful teleport shows as Alice reaching
            // his coordinates.
            s.run("join Alice", "join Bob", "tp Bob 50 80 50");
            assertTrue(s.run("Alice /tpa Bob").contains("[Bob] Alice asks to teleport to you"));
            // The pending requester is offered even though the typed "x" does not start her name.
            assertEquals("[Alice]", s.run("tab Bob /tpaccept x"));
            assertTrue(s.run("Bob /tpaccept").contains("[Alice] Bob accepted your teleport request."));
            assertEquals("Alice is at world 50.0 80.0 50.0", s.run("where Alice"));
            s.run("tp Alice 0 0 0", "Alice /tpa Bob");
            assertTrue(s.run("Bob /tpdeny Alice").contains("[Alice] Bob denied your teleport request."));
            // Denial removes the request, so a later accept finds nothing.
            assertTrue(s.run("Bob /tpaccept").contains("No pending teleport request."));
            assertEquals("Alice is at world 0.0 0.0 0.0", s.run("where Alice"));
            assertTrue(s.run("Alice /tpa Carol").contains("Carol is not online."));
        }
    }

    @Test
    void requestsExpireAfterTheTimeoutCountedFromTheLatestRequest() {
        try (TestServer s = TestServer.start(dir, "tpa.timeoutSeconds=5")) {
            // A 5 s timeout is 100 ticks. The second request at tick 60 restarts the clock, so 99
            // ticks later (159 in all) it is still pending.
            s.run("join Alice", "join Bob", "Alice /tpa Bob", "tick 60", "Alice /tpa Bob", "tick 99");
            assertTrue(s.run("Bob /tpaccept Alice").contains("Accepted Alice's teleport request."));
            s.run("Alice /tpa Bob", "tick 99");
            // The third request expires on its 100th tick, which the single extra tick reaches.
            assertTrue(s.run("tick 1").contains("[Alice] Your teleport request to Bob expired."));
            assertTrue(s.run("Bob /tpaccept").contains("No pending teleport request."));
            // Quitting the requester drops the pending request before the target can accept it.
            s.run("Alice /tpa Bob", "quit Alice");
            assertTrue(s.run("Bob /tpaccept").contains("No pending teleport request."));
        }
    }
}
