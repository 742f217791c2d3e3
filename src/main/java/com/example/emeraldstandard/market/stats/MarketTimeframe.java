package com.example.emeraldstandard.market.stats;

/**
 * Spans of price history a chart or the statistics screen can show, all within the seven days
 * the default retention keeps.
 */
public enum MarketTimeframe {
    H1(3_600_000L, 60, "1H"),
    H6(21_600_000L, 72, "6H"),
    D1(86_400_000L, 96, "1D"),
    W1(604_800_000L, 112, "7D");

    public final long windowMillis;
    public final int maxPoints;
    public final String label;

    MarketTimeframe(long windowMillis, int maxPoints, String label) {
        this.windowMillis = windowMillis;
        this.maxPoints = maxPoints;
        this.label = label;
    }
}
