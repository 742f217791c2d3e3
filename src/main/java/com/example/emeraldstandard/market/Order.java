/*
 * Describes one resting order of the market: who placed it, which side and material, its limit
 * price in cents and when it was made, with only the remaining quantity left open to change.
 */
package com.example.emeraldstandard.market;

import java.util.UUID;

import org.bukkit.Material;

/**
 * A resting limit order. Only qtyRemaining changes, in place, as the order fills.
 */
public final class Order {
    public final UUID id;
    public final UUID player;
    public final Side side;
    public final Material material;
    public int qtyRemaining;
    /**
     * The price per item in cents, as placed through MarketCommand.place, where the typed dollars
     * are turned into cents.
     */
    public final long limitPriceCents;
    public final long createdAtMillis;

    public Order(UUID id, UUID player, Side side, Material material, int qtyRemaining, long limitPriceCents, long createdAtMillis) {
        this.id = id;
        this.player = player;
        this.side = side;
        this.material = material;
        this.qtyRemaining = qtyRemaining;
        this.limitPriceCents = limitPriceCents;
        this.createdAtMillis = createdAtMillis;
    }
}
