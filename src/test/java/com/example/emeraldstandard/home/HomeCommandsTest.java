/*
 * Tests the home commands through TestServer commands, checked against chat output and reported
 * player positions. It covers setting a default home and named homes, teleporting to them after a
 * server restart, refusing bad names and the per-player cap on named homes.
 */
package com.example.emeraldstandard.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.emeraldstandard.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HomeCommandsTest {
    @TempDir
    Path dir;

    @Test
    void setsHomesAndTeleportsToThemAfterARestart() {
        try (TestServer s = TestServer.start(dir)) {
            // A bare /sethome saves the home called "home", and the name Base is stored as "base".
            s.run("join Alice", "tp Alice 10 70 10", "Alice /sethome", "tp Alice -5 64 300", "Alice /sethome Base");
            // Completion for "/home b" offers every home, not only those starting with b.
            assertEquals("[home, base]", s.run("tab Alice /home b"));
            // The homes must survive the restart to pass the checks that follow.
            s.restart();
            s.run("join Alice", "tp Alice 0 0 0");
            assertTrue(s.run("Alice /home").contains("Teleported to home 'home'."));
            assertEquals("Alice is at world 10.0 70.0 10.0", s.run("where Alice"));
            s.run("Alice /home base");
            assertEquals("Alice is at world -5.0 64.0 300.0", s.run("where Alice"));
            // An unknown name is answered with the list of homes that do exist.
            assertTrue(s.run("Alice /home cave").contains("No home named 'cave'. Your homes: [home, base]"));
            assertTrue(s.run("Alice /sethome a.b").contains("Home names are"));
            // The refused name did not move her.
            assertEquals("Alice is at world -5.0 64.0 300.0", s.run("where Alice"));
        }
    }

    @Test
    void limitsNamedHomesButNotTheDefaultOrAMove() {
        // Each player may have at most two named homes.
        try (TestServer s = TestServer.start(dir, "homes.maxNamedPerPlayer=2")) {
            s.run("join Alice", "join Bob", "Alice /sethome a", "Alice /sethome b");
            assertTrue(s.run("Alice /sethome c").contains("You already have 2 named homes."));
            s.run("tp Alice 7 7 7");
            // Overwriting an existing name is allowed at the cap, and the default home is not
            // counted against it.
            assertTrue(s.run("Alice /sethome b").contains("Home 'b' set."));
            assertTrue(s.run("Alice /sethome").contains("Home 'home' set."));
            // The cap is counted per player, so Bob is unaffected by Alice's homes.
            assertTrue(s.run("Bob /sethome c").contains("Home 'c' set."));
            // The refused "c" was never stored for Alice.
            assertTrue(s.run("Alice /home c").contains("No home named 'c'"));
        }
    }
}
