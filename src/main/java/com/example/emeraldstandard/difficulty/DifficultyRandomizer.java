package com.example.emeraldstandard.difficulty;

import org.bukkit.plugin.Plugin;

/** SKELETON (issue 9). */
public final class DifficultyRandomizer implements Runnable {
    public DifficultyRandomizer(Plugin plugin, double easy, double normal, double hard) { }

    @Override
    public void run() { }
}
