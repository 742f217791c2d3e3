/*
 * Holds, as one immutable record, the switches and sizes for price history buckets, periodic
 * snapshots and price smoothing.
 */
package com.example.emeraldstandard.market.pricing;

/**
 * Price history, snapshot and smoothing settings of the market.
 */
public record PricingSettings(boolean historyEnabled, int bucketSeconds, int retentionBuckets,
                              boolean snapshotsEnabled, int snapshotEverySeconds, boolean preferMidWhenAvailable,
                              boolean smoothingEnabled, SmoothingType smoothingType, int smaWindowBuckets, int emaWindowBuckets) {

    /**
     * Selects the smoothing method; each has its own window size in buckets.
     */
    public enum SmoothingType {
        SMA,
        EMA
    }
}
