/*
 * Screens a trade between two players before it runs and records it after it runs. preTradeCheck
 * reads in-memory per-player one-minute counters and pair/item cooldown expiries, which only
 * noteExecutedTrade advances. It also queries trade_edges rows in a SQLite file that init opens
 * and noteExecutedTrade fills. Each flagged case goes through logAbuse, which stores an
 * abuse_events row and may notify, and some cases also lower credit scores. Until init runs, conn
 * is null and every database step is skipped; the public entry points are synchronized, so the
 * maps are guarded by the instance lock.
 */
package com.example.emeraldstandard.abuse;

import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.notify.NotificationService;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Advanced anti-abuse checks:
 * - same-pair/item cooldown
 * - per-player velocity throttling
 * - simple price anomaly detection against reference price
 * - reciprocal trade ("wash") graph detection with SQLite-backed edge logs
 */
public final class AntiAbuseService implements AutoCloseable {

    /**
     * A fixed, not sliding, one-minute window per player. A windowStartMs of 0 marks a counter
     * that has not started, and the window restarts once 60 seconds have passed since
     * windowStartMs.
     */
    private static final class WindowCounter {
        long windowStartMs;
        int count;
    }

    private final Plugin plugin;
    private final CreditService credit;

    /**
     * Stays null when the service is disabled or init has not run, and each database path checks
     * for that.
     */
    private Connection conn;

    private final boolean enabled;
    private final int minSecondsBetweenTradesSamePairItem;
    private final int maxTradesPerMinutePerPlayer;
    /**
     * A percent of the reference price. Because the executed price must be above zero, a low price
     * deviates by less than 100, so the default of 150 only flags prices at least 2.5 times the
     * reference.
     */
    private final double anomalyDeviationPct;
    private final boolean anomalyBlock;
    private final int washUniqueCounterpartyThreshold;
    private final double washReciprocalRatioThreshold;
    private final long washLookbackMillis;

    /**
     * Keyed by pairKey, with the epoch-millisecond time until which that unordered pair may not
     * trade that material again.
     */
    private final Map<String, Long> pairItemCooldownUntil = new HashMap<>();
    private final Map<UUID, WindowCounter> perPlayerMinuteCounter = new HashMap<>();

    private NotificationService notifications;

    /**
     * Reads each setting with a default and clamps it into range, so bad config cannot yield a
     * zero trade limit or a ratio outside 0 to 1.
     */
    public AntiAbuseService(Plugin plugin, CreditService credit, FileConfiguration cfg) {
        this.plugin = plugin;
        this.credit = credit;
        this.enabled = cfg.getBoolean("antiAbuseV2.enabled", true);

        this.minSecondsBetweenTradesSamePairItem = Math.max(0,
                cfg.getInt("antiAbuseV2.velocity.samePairItemCooldownSeconds", 5));
        this.maxTradesPerMinutePerPlayer = Math.max(1,
                cfg.getInt("antiAbuseV2.velocity.maxTradesPerMinutePerPlayer", 30));

        this.anomalyDeviationPct = Math.max(0.0,
                cfg.getDouble("antiAbuseV2.priceAnomaly.deviationPercent", 150.0));
        this.anomalyBlock = cfg.getBoolean("antiAbuseV2.priceAnomaly.blockTrades", false);

        this.washUniqueCounterpartyThreshold = Math.max(2,
                cfg.getInt("antiAbuseV2.washGraph.uniqueCounterpartyThreshold", 4));
        this.washReciprocalRatioThreshold = Math.max(0.0,
                Math.min(1.0, cfg.getDouble("antiAbuseV2.washGraph.reciprocalRatioThreshold", 0.80)));
        // Converts seconds to milliseconds with a one-minute floor, so the default of 86400
        // becomes 86,400,000 ms, while 10 or a negative value becomes 60,000.
        this.washLookbackMillis = Math.max(60_000L,
                cfg.getLong("antiAbuseV2.washGraph.lookbackSeconds", 86400L) * 1000L);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setNotifications(NotificationService notifications) {
        this.notifications = notifications;
    }

    /**
     * Creates the data folder, opens the database and creates the tables and indexes only when
     * missing, so repeated starts keep old rows.
     */
    public void init() throws SQLException {
        if (!enabled) return;
        File dbFile = new File(plugin.getDataFolder(), "abuse.db");
        //noinspection ResultOfMethodCallIgnored
        dbFile.getParentFile().mkdirs();
        this.conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("PRAGMA journal_mode=WAL;");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS trade_edges (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "ts INTEGER NOT NULL, " +
                    "a_uuid TEXT NOT NULL, " +
                    "b_uuid TEXT NOT NULL, " +
                    "material TEXT NOT NULL, " +
                    "notional_cents INTEGER NOT NULL, " +
                    "price_cents INTEGER NOT NULL, " +
                    "source TEXT NOT NULL DEFAULT ''" +
                    ");");
            // These indexes serve the wash query, which filters on ts together with either a_uuid
            // or b_uuid.
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_trade_edges_ts ON trade_edges(ts);");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_trade_edges_a_ts ON trade_edges(a_uuid, ts);");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_trade_edges_b_ts ON trade_edges(b_uuid, ts);");

            // uuid may be null because logAbuse stores events even when no player is given.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS abuse_events (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "ts INTEGER NOT NULL, " +
                    "uuid TEXT, " +
                    "kind TEXT NOT NULL, " +
                    "severity INTEGER NOT NULL DEFAULT 0, " +
                    "details TEXT NOT NULL DEFAULT ''" +
                    ");");
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_abuse_events_uuid_ts ON abuse_events(uuid, ts);");
        }
    }

    /**
     * Returns null to allow the trade, or a message explaining the refusal. The checks run in a
     * fixed order: velocity for a then b, pair cooldown, price anomaly, then wash risk, and the
     * first refusal stops the rest. Nothing here increments counters, so a refused trade is not
     * counted.
     */
    public synchronized String preTradeCheck(UUID a, UUID b, Material material, long notionalCents, long execPriceCents, Long refPriceCents, String source) {
        if (!enabled) return null;
        long now = System.currentTimeMillis();

        // velocityExceeded may restart an expired window as a side effect, even when the result is
        // false.
        if (a != null && velocityExceeded(a, now)) {
            logAbuse(a, "VELOCITY_THROTTLE", 1, "side=a");
            return "Trade throttled (velocity cooldown).";
        }
        if (b != null && velocityExceeded(b, now)) {
            logAbuse(b, "VELOCITY_THROTTLE", 1, "side=b");
            return "Counterparty trade throttled (velocity cooldown).";
        }

        // pairKey sorts the two ids, so a trading with b and b trading with a share one cooldown.
        String pairKey = pairKey(a, b, material);
        long until = pairItemCooldownUntil.getOrDefault(pairKey, 0L);
        if (now < until) {
            logAbuse(a, "PAIR_ITEM_COOLDOWN", 1, String.valueOf(material));
            logAbuse(b, "PAIR_ITEM_COOLDOWN", 1, String.valueOf(material));
            return "Trade throttled (same pair/item cooldown).";
        }

        // For example, a reference of 100 and an execution of 260 gives a deviation of 160, which
        // reaches the default 150. A missing or non-positive price skips the check.
        if (refPriceCents != null && refPriceCents > 0 && execPriceCents > 0) {
            double dev = Math.abs(execPriceCents - refPriceCents) * 100.0 / refPriceCents;
            if (dev >= anomalyDeviationPct) {
                logAbuse(a, "PRICE_ANOMALY", 2, "dev=" + String.format(Locale.ROOT, "%.2f", dev) + "% src=" + source + " mat=" + (material == null ? "?" : material.name()));
                logAbuse(b, "PRICE_ANOMALY", 2, "dev=" + String.format(Locale.ROOT, "%.2f", dev) + "% src=" + source + " mat=" + (material == null ? "?" : material.name()));
                if (credit != null) {
                    try { if (a != null) credit.adjustScore(a, -1, "price_anomaly", null); } catch (Exception ignored) {}
                    try { if (b != null) credit.adjustScore(b, -1, "price_anomaly", null); } catch (Exception ignored) {}
                }
                // With blocking off, the trade goes on after being logged and after both scores
                // drop by one.
                if (anomalyBlock) {
                    return "Trade blocked by price anomaly detection.";
                }
            }
        }

        // Wash risk never refuses a trade. Because of short-circuiting, b is queried only when a
        // is not suspicious, but both players are logged and penalized either way.
        if (isWashSuspicious(a) || isWashSuspicious(b)) {
            logAbuse(a, "WASH_GRAPH_RISK", 1, "source=" + source);
            logAbuse(b, "WASH_GRAPH_RISK", 1, "source=" + source);
            if (credit != null) {
                try { if (a != null) credit.adjustScore(a, -1, "wash_graph_risk", null); } catch (Exception ignored) {}
                try { if (b != null) credit.adjustScore(b, -1, "wash_graph_risk", null); } catch (Exception ignored) {}
            }
        }

        return null;
    }

    /**
     * Must be called for each completed trade, since it alone advances the velocity counters and
     * sets the pair cooldown that preTradeCheck reads.
     */
    public synchronized void noteExecutedTrade(UUID a, UUID b, Material material, long notionalCents, long execPriceCents, String source) {
        if (!enabled) return;
        long now = System.currentTimeMillis();
        bumpCounter(a, now);
        bumpCounter(b, now);
        // A cooldown of 0 seconds sets the expiry to now, and now < until is then false, so no
        // cooldown applies.
        pairItemCooldownUntil.put(pairKey(a, b, material), now + minSecondsBetweenTradesSamePairItem * 1000L);

        // An edge row needs both players and a material, but the in-memory updates above still
        // happen without them.
        if (conn == null || a == null || b == null || material == null) return;
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO trade_edges(ts,a_uuid,b_uuid,material,notional_cents,price_cents,source) VALUES(?,?,?,?,?,?,?)")) {
            ps.setLong(1, now);
            ps.setString(2, a.toString());
            ps.setString(3, b.toString());
            ps.setString(4, material.name());
            // Negative amounts are stored as 0 to keep the columns non-negative.
            ps.setLong(5, Math.max(0L, notionalCents));
            ps.setLong(6, Math.max(0L, execPriceCents));
            ps.setString(7, source == null ? "" : source);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("antiabuse trade_edges insert failed: " + e.getMessage());
        }
    }

    /**
     * Severity 0 records the cancel but never triggers a notification in logAbuse.
     */
    public synchronized void noteCancel(UUID who, String source, long notionalCents) {
        if (!enabled) return;
        logAbuse(who, "CANCEL", 0, (source == null ? "" : source) + " notional=" + notionalCents);
    }

    /**
     * Reports whether the player has already used the full allowance. With the default of 30, the
     * check after 30 executed trades in one window refuses the next trade until the window
     * restarts.
     */
    private boolean velocityExceeded(UUID who, long now) {
        if (who == null) return false;
        WindowCounter wc = perPlayerMinuteCounter.computeIfAbsent(who, k -> new WindowCounter());
        if (wc.windowStartMs <= 0 || now - wc.windowStartMs >= 60_000L) {
            wc.windowStartMs = now;
            wc.count = 0;
        }
        return wc.count >= maxTradesPerMinutePerPlayer;
    }

    /**
     * Uses the same reset rule as velocityExceeded, so trades from an expired window never carry
     * into the new one.
     */
    private void bumpCounter(UUID who, long now) {
        if (who == null) return;
        WindowCounter wc = perPlayerMinuteCounter.computeIfAbsent(who, k -> new WindowCounter());
        if (wc.windowStartMs <= 0 || now - wc.windowStartMs >= 60_000L) {
            wc.windowStartMs = now;
            wc.count = 0;
        }
        wc.count++;
    }

    /**
     * Loads every edge that touches the player within the lookback. Partners the player traded out
     * to (player as a) go in outEdges, and partners traded in from (player as b) go in inEdges. A
     * row where a equals b lands in both maps.
     */
    private boolean isWashSuspicious(UUID who) {
        if (who == null || conn == null) return false;
        long cutoff = System.currentTimeMillis() - washLookbackMillis;

        Map<String, Integer> outEdges = new HashMap<>();
        Map<String, Integer> inEdges = new HashMap<>();
        int total = 0;

        try (PreparedStatement ps = conn.prepareStatement("SELECT a_uuid,b_uuid FROM trade_edges WHERE ts >= ? AND (a_uuid=? OR b_uuid=?)")) {
            ps.setLong(1, cutoff);
            ps.setString(2, who.toString());
            ps.setString(3, who.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String a = rs.getString(1);
                    String b = rs.getString(2);
                    if (who.toString().equals(a)) {
                        outEdges.merge(b, 1, Integer::sum);
                    }
                    if (who.toString().equals(b)) {
                        inEdges.merge(a, 1, Integer::sum);
                    }
                    total++;
                }
            }
        } catch (SQLException e) {
            // A query failure counts as not suspicious rather than blocking or penalizing.
            return false;
        }

        if (total <= 0) return false;
        // The larger of distinct out and distinct in partners must reach the threshold (default 4)
        // before the reciprocal ratio is considered.
        int unique = Math.max(outEdges.size(), inEdges.size());
        if (unique < washUniqueCounterpartyThreshold) return false;

        int reciprocal = 0;
        for (String cp : outEdges.keySet()) {
            if (inEdges.containsKey(cp)) {
                // Each partner adds the trades of the matched back-and-forth part, both ways. For
                // example, 3 trades out to P and 1 in from P adds 2. With 4 partners each traded
                // once out and once in, total is 8 and reciprocal is 8, a ratio of 1.0, which
                // reaches the default 0.80.
                reciprocal += 2 * Math.min(outEdges.get(cp), inEdges.get(cp));
            }
        }

        double ratio = (double) reciprocal / Math.max(1, total);
        return ratio >= washReciprocalRatioThreshold;
    }

    /**
     * Stores the event first, then for severity 1 and up tries notifications. A failed insert is
     * ignored and does not stop the alert.
     */
    private void logAbuse(UUID who, String kind, int severity, String details) {
        // When conn is null, this also returns before notifying, so no alerts are sent until init
        // has opened the database.
        if (!enabled || conn == null) return;
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO abuse_events(ts,uuid,kind,severity,details) VALUES(?,?,?,?,?)")) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setString(2, who == null ? null : who.toString());
            ps.setString(3, kind == null ? "UNKNOWN" : kind);
            ps.setInt(4, severity);
            ps.setString(5, details == null ? "" : details);
            ps.executeUpdate();
        } catch (SQLException ignored) {
        }

        try {
            // Alerts (best-effort): notify ops and (optionally) the involved player.
            if (notifications != null && severity >= 1) {
                String msg = "[ES] Anti-abuse warning: " + kind + (details == null || details.isBlank() ? "" : " (" + details + ")");
                if (who != null) {
                    // The kind and details form the dedupe key, and the cooldown comes from the
                    // notification settings with 60 seconds as the fallback.
                    notifications.playerOnceEvery(who, "antiAbuseWarning", kind + ":" + details, msg,
                            notifications.cooldownSeconds("antiAbuseWarning", 60));
                }
                notifications.opsOnceEvery("antiAbuseWarning", kind + ":" + details, msg,
                        notifications.cooldownSeconds("antiAbuseWarning", 60));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Orders the two id strings lexically so the key does not depend on argument order. A missing
     * player becomes "null" and a missing material becomes "?".
     */
    private static String pairKey(UUID a, UUID b, Material m) {
        String s1 = a == null ? "null" : a.toString();
        String s2 = b == null ? "null" : b.toString();
        if (s1.compareTo(s2) > 0) {
            String t = s1;
            s1 = s2;
            s2 = t;
        }
        return s1 + "|" + s2 + "|" + (m == null ? "?" : m.name());
    }

    /**
     * Does nothing when init never opened a connection, and close errors are ignored.
     */
    @Override
    public void close() {
        try {
            if (conn != null && !conn.isClosed()) conn.close();
        } catch (SQLException ignored) {
        }
    }
}
