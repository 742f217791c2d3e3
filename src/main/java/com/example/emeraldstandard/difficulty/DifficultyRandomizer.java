package com.example.emeraldstandard.difficulty;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** On each run, picks EASY, NORMAL or HARD by the weights and sets it on every world. */
public final class DifficultyRandomizer implements Runnable {
    private final Plugin plugin;
    private final double easy;
    private final double normal;
    private final double hard;

    /** Negative weights count as 0. */
    public DifficultyRandomizer(Plugin plugin, double easy, double normal, double hard) {
        this.plugin = plugin;
        this.easy = Math.max(0, easy);
        this.normal = Math.max(0, normal);
        this.hard = Math.max(0, hard);
    }

    @Override
    public void run() {
        Difficulty d = pick(ThreadLocalRandom.current().nextDouble());
        for (World w : Bukkit.getWorlds()) w.setDifficulty(d);
        plugin.getLogger().info("Difficulty set to " + d + " on every world.");
    }

    /** The difficulty at r (0 to 1) along the weights laid end to end. */
    Difficulty pick(double r) {
        double x = r * (easy + normal + hard);
        return x < easy ? Difficulty.EASY : x < easy + normal ? Difficulty.NORMAL : Difficulty.HARD;
    }
}
