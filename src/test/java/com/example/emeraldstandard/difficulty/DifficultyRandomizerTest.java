/*
 * Tests the difficulty randomizer in two ways. On a running TestServer it checks that every world
 * is switched when the configured period ends. Called directly, pick is fed fixed numbers in [0,
 * 1) to show which weight range each number falls in, including how negative weights are handled.
 */
package com.example.emeraldstandard.difficulty;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.emeraldstandard.TestServer;

import java.nio.file.Path;

import org.bukkit.Difficulty;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DifficultyRandomizerTest {
    @TempDir
    Path dir;

    @Test
    void changesEveryWorldOncePerPeriod() {
        // A 2-second period with all the weight on HARD makes the outcome of the first change
        // certain.
        try (TestServer s = TestServer.start(dir, "difficulty.periodSeconds=2", "difficulty.weights.easy=0",
                "difficulty.weights.normal=0", "difficulty.weights.hard=1")) {
            World w = s.host().server().getWorlds().get(0);
            // Forty ticks make two seconds at 20 ticks per second. After 39 ticks the world still
            // has its NORMAL default.
            s.run("tick 39");
            assertEquals(Difficulty.NORMAL, w.getDifficulty());
            assertEquals("[LOG] Difficulty set to HARD on every world.", s.run("tick 1"));
            assertEquals(Difficulty.HARD, w.getDifficulty());
        }
    }

    @Test
    void picksAlongTheWeightsAndIgnoresNegativeOnes() {
        // The cumulative bounds are 0.45 and 0.80: inputs below 0.45 pick EASY, inputs up to 0.80
        // pick NORMAL, and inputs above that pick HARD. pick works with no plugin given.
        DifficultyRandomizer r = new DifficultyRandomizer(null, 0.45, 0.35, 0.20);
        assertEquals(Difficulty.EASY, r.pick(0.0));
        assertEquals(Difficulty.EASY, r.pick(0.449));
        assertEquals(Difficulty.NORMAL, r.pick(0.451));
        assertEquals(Difficulty.NORMAL, r.pick(0.799));
        assertEquals(Difficulty.HARD, r.pick(0.801));
        // The negative weight counts as zero, leaving 2 and 2. NORMAL then covers [0, 0.5), and
        // 0.5 itself already falls to HARD.
        DifficultyRandomizer unnormalised = new DifficultyRandomizer(null, -3, 2, 2);
        assertEquals(Difficulty.NORMAL, unnormalised.pick(0.0));
        assertEquals(Difficulty.HARD, unnormalised.pick(0.5));
    }
}
