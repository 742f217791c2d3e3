package com.example.emeraldstandard.home;

import org.bukkit.plugin.Plugin;

/** SKELETON (issue 9). */
public final class HomeService {
    public HomeService(Plugin plugin) { }

    public void save() { }
}
