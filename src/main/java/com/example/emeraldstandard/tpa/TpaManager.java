package com.example.emeraldstandard.tpa;

import org.bukkit.plugin.Plugin;

/** SKELETON (issue 9). */
public final class TpaManager {
    public TpaManager(Plugin plugin, long timeoutSeconds) { }
}
