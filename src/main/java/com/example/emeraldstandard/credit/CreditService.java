package com.example.emeraldstandard.credit;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/** SKELETON (issue 5): credit scores from a ledger of events, in credit.db. */
public final class CreditService implements AutoCloseable {
    public record Summary(int score, String tier, int trend7d, String trendLabel, double nextTierProgressPct,
                          String nextTierLabel, int baseScore, int eventDeltaNet, double maturityMultiplier, int activeDays) { }

    public record FlagSnapshot(List<String> activeFlags, Map<String, String> metrics) { }

    public record EventView(long createdAt, String eventType, int delta, long notionalCents, String counterpartyName, String reason) { }

    public CreditService(Plugin plugin, FileConfiguration cfg) { }

    public void init() throws SQLException { }

    public static String tierName(int score) {
        if (score < 400) return "TERRIBLE";
        if (score < 600) return "BAD";
        if (score < 800) return "OKAY";
        if (score < 1000) return "GOOD";
        return "GREAT";
    }

    public synchronized Summary summary(UUID id) {
        return new Summary(400, tierName(400), 0, "stable", 0.0, "OKAY", 400, 0, 1.0, 0);
    }

    public synchronized FlagSnapshot flags(UUID id) { return new FlagSnapshot(List.of(), Map.of()); }

    public synchronized List<EventView> recentEvents(UUID id, int limit) { return List.of(); }

    public synchronized void setScore(UUID id, int score, String reason, UUID actor) { }

    public synchronized void adjustScore(UUID id, int delta, String reason, UUID actor) { }

    public synchronized int recalc(UUID id) { return summary(id).score(); }

    public synchronized int recalcAll() { return 0; }

    public synchronized void recordTrade(UUID self, UUID counterparty, long notionalCents, String reason) { }

    public synchronized void recordCancellationPenalty(UUID who, String reason, long notionalCents) { }

    /** Counts today as an active day of the player. */
    public synchronized void recordActivity(UUID id) { }

    public boolean isEnabled() { return true; }

    public String scoreLine(UUID id) {
        Summary s = summary(id);
        return "Credit " + s.score() + " (" + s.tier() + ")";
    }

    @Override
    public void close() { }
}
