package com.example.emeraldstandard.economy;

import org.bukkit.plugin.Plugin;

/** SKELETON (issue 4). */
public final class MoneyItem {
    public MoneyItem(Plugin plugin) {
    }
}
