package com.example.emeraldstandard.economy;

import com.example.emeraldstandard.market.MarketService;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/** SKELETON (issue 4): the rate an emerald converts at, by the configured backing mode. */
public final class DynamicEmeraldRateService {
    private final long fallbackCents;

    public DynamicEmeraldRateService(Plugin plugin, MarketService market, FileConfiguration cfg, long fallbackCents) {
        this.fallbackCents = fallbackCents;
    }

    public boolean useForBankConversion() { return false; }

    public void start() { }

    /** Cents one emerald is worth now. */
    public long currentRateCents() { return fallbackCents; }

    /** The backing mode: FIXED, MARKET, HYBRID, FIAT or BASKET. */
    public String mode() { return "FIXED"; }
}
