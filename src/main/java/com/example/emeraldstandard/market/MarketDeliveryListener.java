package com.example.emeraldstandard.market;

import org.bukkit.event.Listener;

/** SKELETON (issue 6). */
public final class MarketDeliveryListener implements Listener {
    public MarketDeliveryListener(MarketService market) { }
}
