/*
 * Keeps a SQLite ledger of credit events per account and works every score out from it on read,
 * never storing a score. init must run before anything that touches the database: it opens the
 * single shared connection and creates three tables, one for an admin-set base, one for signed
 * event deltas and one for each day an account was active. The writers (setScore, adjustScore,
 * recordTrade, recordCancellationPenalty, recordActivity) return at once when credit is disabled,
 * while the readers (summary, flags, recentEvents) answer either way. SQL errors are logged and
 * never thrown past init, so a failed write is lost and a failed read counts as 0.
 */
package com.example.emeraldstandard.credit;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Credit scores from a ledger of events, in credit.db: score = clamp(round((base + sum of event
 * deltas) x maturity multiplier), minScore, maxScore). Accounts may be players or company bank
 * accounts. Public methods are synchronized, since loans call them off the main thread.
 */
public final class CreditService implements AutoCloseable {
    /**
     * trend7d is the raw net delta of the last seven days, so neither the maturity multiplier nor
     * the clamp applies to it.
     */
    public record Summary(int score, String tier, int trend7d, String trendLabel, double nextTierProgressPct,
                          String nextTierLabel, int baseScore, int eventDeltaNet, double maturityMultiplier, int activeDays) { }

    /**
     * The metric values are display strings, kept in the order flags() inserts them.
     */
    public record FlagSnapshot(List<String> activeFlags, Map<String, String> metrics) { }

    /**
     * counterpartyName is "-" when the event has no counterparty, else a player name or the first
     * eight characters of the UUID.
     */
    public record EventView(long createdAt, String eventType, int delta, long notionalCents, String counterpartyName, String reason) { }

    /**
     * Lookback windows count back this many milliseconds from now, not from calendar midnights.
     */
    private static final long DAY_MS = 86_400_000L;
    /**
     * These must match the thresholds in tierName, which summary uses to name the next tier.
     */
    private static final int[] TIER_FLOORS = {400, 600, 800, 1000};

    private final Plugin plugin;
    private final boolean enabled;
    private final int defaultScore;
    private final int minScore;
    private final int maxScore;
    private final int daysStep;
    private final double bonusPerStepPercent;
    private final boolean antiAbuse;
    private final long minNotionalCents;
    private final int dollarsPerPoint;
    private final int lookbackDays;
    private final int halfEveryTrades;
    private final double concentrationThreshold;
    private final double concentrationMultiplier;
    private final int cancelPenalty;
    /**
     * Null until init opens it.
     */
    private Connection conn;

    public CreditService(Plugin plugin, FileConfiguration cfg) {
        this.plugin = plugin;
        this.enabled = cfg.getBoolean("credit.enabled", true);
        this.defaultScore = cfg.getInt("credit.defaultScore", 400);
        this.minScore = cfg.getInt("credit.minScore", 200);
        this.maxScore = cfg.getInt("credit.maxScore", 5000);
        // Kept at least 1 because summary divides by it.
        this.daysStep = Math.max(1, cfg.getInt("credit.maturity.activityDaysStep", 10));
        this.bonusPerStepPercent = cfg.getDouble("credit.maturity.bonusPerStepPercent", 10.0);
        this.antiAbuse = cfg.getBoolean("credit.antiAbuse.enabled", true);
        // Dollars to cents, so the default 5.0 becomes 500.
        this.minNotionalCents = Math.round(cfg.getDouble("credit.antiAbuse.minNotionalDollars", 5.0) * 100.0);
        // Kept at least 1 because recordTrade divides by it.
        this.dollarsPerPoint = Math.max(1, cfg.getInt("credit.antiAbuse.tradeScorePerDollarDivisor", 250));
        this.lookbackDays = cfg.getInt("credit.antiAbuse.diminishing.lookbackDays", 7);
        // Kept at least 1 because both flags and recordTrade divide by it.
        this.halfEveryTrades = Math.max(1, cfg.getInt("credit.antiAbuse.diminishing.halfEveryTrades", 50));
        this.concentrationThreshold = cfg.getDouble("credit.antiAbuse.counterpartyConcentration.threshold", 0.60);
        this.concentrationMultiplier = cfg.getDouble("credit.antiAbuse.counterpartyConcentration.multiplier", 0.25);
        this.cancelPenalty = cfg.getInt("credit.antiAbuse.cancellationAbuse.penaltyPoints", 1);
    }

    public synchronized void init() throws SQLException {
        File f = new File(plugin.getDataFolder(), "credit.db");
        // mkdirs simply returns false when the folder already exists, so a restart passes through
        // here unharmed.
        f.getParentFile().mkdirs();
        conn = DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath());
        try (Statement st = conn.createStatement()) {
            // Write-ahead logging lets reads go on while a write is in progress.
            st.executeUpdate("PRAGMA journal_mode=WAL;");
            // At most one row per account: uuid is the key, and setScore upserts into it.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS credit_profiles (" +
                    "uuid TEXT PRIMARY KEY," +
                    "base_score INTEGER NOT NULL," +
                    "updated_at INTEGER NOT NULL" +
                    ");");
            // The ledger itself: delta is the signed points an event adds, and for trades the
            // notional and multiplier show how that delta was reached.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS credit_events (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "uuid TEXT NOT NULL," +
                    "event_type TEXT NOT NULL," +
                    "delta INTEGER NOT NULL," +
                    "reason TEXT," +
                    "counterparty_uuid TEXT," +
                    "notional_cents INTEGER NOT NULL DEFAULT 0," +
                    "multiplier REAL NOT NULL DEFAULT 1," +
                    "metadata TEXT," +
                    "created_at INTEGER NOT NULL" +
                    ");");
            // Serves the per-account, per-time-window queries that summary, flags and recordTrade
            // run.
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_credit_events_uuid ON credit_events(uuid, created_at);");
            // The (uuid, day) key together with INSERT OR IGNORE keeps one row per day, so
            // COUNT(*) gives distinct active days.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS credit_activity (" +
                    "uuid TEXT NOT NULL," +
                    "day INTEGER NOT NULL," +
                    "PRIMARY KEY(uuid, day)" +
                    ");");
        }
    }

    /**
     * Same bounds as TIER_FLOORS, so 599 is BAD and 600 is OKAY.
     */
    public static String tierName(int score) {
        if (score < 400) return "TERRIBLE";
        if (score < 600) return "BAD";
        if (score < 800) return "OKAY";
        if (score < 1000) return "GOOD";
        return "GREAT";
    }

    /** Answers for any account, also with credit disabled; an unknown account has the default base. */
    public synchronized Summary summary(UUID id) {
        String u = id.toString();
        // MAX over the single possible row; COALESCE supplies defaultScore when the account has no
        // profile yet.
        long base = query("SELECT COALESCE(MAX(base_score), ?) FROM credit_profiles WHERE uuid = ?", defaultScore, u);
        long net = query("SELECT COALESCE(SUM(delta),0) FROM credit_events WHERE uuid = ?", u);
        int days = (int) query("SELECT COUNT(*) FROM credit_activity WHERE uuid = ?", u);
        int trend = (int) query("SELECT COALESCE(SUM(delta),0) FROM credit_events WHERE uuid = ? AND created_at >= ?",
                u, System.currentTimeMillis() - 7 * DAY_MS);
        // Integer division counts only whole steps: 25 days with a step of 10 and 10% per step
        // gives 2 steps, so 1.2.
        double mult = 1.0 + (days / daysStep) * bonusPerStepPercent / 100.0;
        // Example: base 400, net 50 and multiplier 1.2 give round(540) = 540, then held within
        // minScore..maxScore.
        int score = (int) Math.max(minScore, Math.min(maxScore, Math.round((base + net) * mult)));
        double pct = 100.0;
        String next = "max";
        // Finds the first tier floor above the score and measures progress from the floor below
        // it. For 540 that is 600, from 400, giving 70% towards "OKAY at 600". A score of 1000 or
        // more never breaks, leaving 100% and "max".
        for (int i = 0; i < TIER_FLOORS.length; i++) {
            if (score < TIER_FLOORS[i]) {
                // Below the first floor, progress starts at minScore: with minScore 200, a score
                // of 300 is 50% of the way to 400.
                int floor = i == 0 ? Math.min(minScore, score) : TIER_FLOORS[i - 1];
                pct = (score - floor) * 100.0 / (TIER_FLOORS[i] - floor);
                next = tierName(TIER_FLOORS[i]) + " at " + TIER_FLOORS[i];
                break;
            }
        }
        return new Summary(score, tierName(score), trend, trend > 0 ? "rising" : trend < 0 ? "falling" : "stable",
                pct, next, (int) base, (int) net, mult, days);
    }

    /** The anti-abuse rules that touch the account's next trade, with the figures behind them. */
    public synchronized FlagSnapshot flags(UUID id) {
        String u = id.toString();
        // Measured back from now, so the lookback slides with each call.
        long since = System.currentTimeMillis() - lookbackDays * DAY_MS;
        long trades = query("SELECT COUNT(*) FROM credit_events WHERE uuid = ? AND event_type = ? AND created_at >= ?", u, "TRADE", since);
        // The largest number of trades with any single counterparty in the window, which is the
        // numerator of the share below.
        long top = query("SELECT COALESCE(MAX(c),0) FROM (SELECT COUNT(*) c FROM credit_events WHERE uuid = ? AND event_type = ? " +
                "AND created_at >= ? GROUP BY counterparty_uuid)", u, "TRADE", since);
        long cancels = query("SELECT COUNT(*) FROM credit_events WHERE uuid = ? AND event_type = ? AND created_at >= ?", u, "CANCEL_PENALTY", since);
        // Example: 7 of 10 trades with one counterparty gives 0.7, which meets the default 0.60
        // threshold.
        double share = trades == 0 ? 0.0 : (double) top / trades;
        List<String> active = new ArrayList<>();
        // Raised once there are enough trades for recordTrade to start halving.
        if (antiAbuse && trades >= halfEveryTrades) active.add("DIMINISHING_RETURNS");
        if (antiAbuse && trades > 0 && share >= concentrationThreshold) active.add("COUNTERPARTY_CONCENTRATION");
        // Not tied to antiAbuse: it is shown whenever penalty rows fall inside the window.
        if (cancels > 0) active.add("CANCELLATION_PENALTY");
        Map<String, String> metrics = new LinkedHashMap<>();
        metrics.put("tradesLookback", trades + " in " + lookbackDays + "d");
        // Only the halving factor, mirroring recordTrade: 120 trades at 50 per halving gives
        // 0.5^2, shown as "x0.25".
        metrics.put("diminishingMultiplier", String.format(Locale.ROOT, "x%.2f", Math.pow(0.5, trades / halfEveryTrades)));
        metrics.put("topCounterpartyShare", String.format(Locale.ROOT, "%.0f%%", share * 100.0));
        metrics.put("cancelsLookback", String.valueOf(cancels));
        // All-time active days, not limited to the lookback.
        metrics.put("activeDays", String.valueOf(query("SELECT COUNT(*) FROM credit_activity WHERE uuid = ?", u)));
        return new FlagSnapshot(active, metrics);
    }

    /** Newest first; the limit is kept within 1..100. */
    public synchronized List<EventView> recentEvents(UUID id, int limit) {
        List<EventView> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT created_at,event_type,delta,notional_cents,counterparty_uuid,reason " +
                "FROM credit_events WHERE uuid = ? ORDER BY created_at DESC, id DESC LIMIT ?")) {
            ps.setString(1, id.toString());
            // Example: a limit of 0 becomes 1 and 500 becomes 100.
            ps.setInt(2, Math.max(1, Math.min(100, limit)));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String cp = rs.getString(5);
                    // getName is null when the server has no name for that UUID; the first eight
                    // characters of the UUID are shown instead.
                    String name = cp == null ? "-" : Bukkit.getOfflinePlayer(UUID.fromString(cp)).getName();
                    out.add(new EventView(rs.getLong(1), rs.getString(2), rs.getInt(3), rs.getLong(4),
                            name != null ? name : cp.substring(0, 8), rs.getString(6)));
                }
            }
        } catch (SQLException e) {
            // On failure the rows read so far, possibly none, are still returned.
            plugin.getLogger().warning("credit history read failed: " + e.getMessage());
        }
        return out;
    }

    /** Sets the base score; the ledger gets a zero-delta row naming the old and new base. */
    public synchronized void setScore(UUID id, int score, String reason, UUID actor) {
        if (!enabled) return;
        // Read before the upsert so that the ledger row can record the old base next to the new
        // one.
        long old = query("SELECT COALESCE(MAX(base_score), ?) FROM credit_profiles WHERE uuid = ?", defaultScore, id.toString());
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO credit_profiles(uuid, base_score, updated_at) VALUES(?,?,?) " +
                "ON CONFLICT(uuid) DO UPDATE SET base_score = excluded.base_score, updated_at = excluded.updated_at")) {
            ps.setString(1, id.toString());
            ps.setInt(2, score);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("credit set failed: " + e.getMessage());
            // Returns without a ledger row, so the history never records a base change that did
            // not happen.
            return;
        }
        // A zero delta leaves the net sum alone; the base changes only through the profile row.
        event(id, "ADMIN_SET", 0, reason, null, 0, 1.0, "base " + old + " -> " + score + (actor == null ? "" : "; actor=" + actor));
    }

    public synchronized void adjustScore(UUID id, int delta, String reason, UUID actor) {
        if (!enabled) return;
        // Unlike setScore, this delta is added to the net sum and multiplied with it.
        event(id, "ADJUST", delta, reason, null, 0, 1.0, actor == null ? null : "actor=" + actor);
    }

    /** The account's score, computed afresh from its ledger. */
    public synchronized int recalc(UUID id) { return summary(id).score(); }

    /** Computes every known account's score; returns how many there are. */
    public synchronized int recalcAll() {
        List<UUID> ids = new ArrayList<>();
        // UNION removes duplicates, so an account found in several tables is counted once.
        try (PreparedStatement ps = conn.prepareStatement("SELECT uuid FROM credit_profiles UNION SELECT uuid FROM credit_events " +
                "UNION SELECT uuid FROM credit_activity"); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) ids.add(UUID.fromString(rs.getString(1)));
        } catch (SQLException e) {
            plugin.getLogger().warning("credit recalc failed: " + e.getMessage());
        }
        // Each score is computed and discarded; nothing is written back.
        for (UUID id : ids) recalc(id);
        return ids.size();
    }

    /**
     * One point per tradeScorePerDollarDivisor dollars. With anti-abuse on: nothing under
     * minNotionalDollars, halved for every halfEveryTrades earlier trades in the lookback, and times
     * the concentration multiplier when this counterparty holds at least the threshold share of them.
     */
    public synchronized void recordTrade(UUID self, UUID counterparty, long notionalCents, String reason) {
        // With anti-abuse on, a trade below the minimum notional leaves no ledger row at all.
        if (!enabled || (antiAbuse && notionalCents < minNotionalCents)) return;
        double mult = 1.0;
        if (antiAbuse) {
            String u = self.toString();
            long since = System.currentTimeMillis() - lookbackDays * DAY_MS;
            // Counts only earlier trades, since this trade's row is written afterwards.
            long trades = query("SELECT COUNT(*) FROM credit_events WHERE uuid = ? AND event_type = ? AND created_at >= ?", u, "TRADE", since);
            long withCp = query("SELECT COUNT(*) FROM credit_events WHERE uuid = ? AND event_type = ? AND created_at >= ? " +
                    "AND counterparty_uuid = ?", u, "TRADE", since, String.valueOf(counterparty));
            // Example: 120 earlier trades at 50 per halving gives 0.5^2 = 0.25.
            mult = Math.pow(0.5, trades / halfEveryTrades);
            // Uses this counterparty's count, not the top counterparty's count that flags() uses:
            // 6 of 10 meets 0.6 × 10, so the multiplier is scaled by concentrationMultiplier.
            if (trades > 0 && withCp >= concentrationThreshold * trades) mult *= concentrationMultiplier;
        }
        // Example: $1,000 is 100000 cents; divided by 250 × 100 that gives 4 points, times 0.25
        // gives 1. A $100 trade rounds 0.4 down to 0.
        int delta = (int) Math.round(notionalCents / (dollarsPerPoint * 100.0) * mult);
        // Written even when the delta is 0, so the trade still counts towards later halving and
        // concentration.
        event(self, "TRADE", delta, reason, counterparty, notionalCents, mult, null);
    }

    public synchronized void recordCancellationPenalty(UUID who, String reason, long notionalCents) {
        if (!enabled || !antiAbuse) return;
        // Subtracts the configured penalty; the notional is kept for the record only.
        event(who, "CANCEL_PENALTY", -cancelPenalty, reason, null, notionalCents, 1.0, null);
    }

    /** Counts today as an active day of the player. */
    public synchronized void recordActivity(UUID id) {
        if (!enabled) return;
        try (PreparedStatement ps = conn.prepareStatement("INSERT OR IGNORE INTO credit_activity(uuid, day) VALUES(?,?)")) {
            ps.setString(1, id.toString());
            // LocalDate.now() uses the server's default time zone, so a day ends at the server's
            // local midnight.
            ps.setLong(2, LocalDate.now().toEpochDay());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("credit activity write failed: " + e.getMessage());
        }
    }

    public boolean isEnabled() { return enabled; }

    /**
     * Goes through summary, so it works with credit disabled as well.
     */
    public String scoreLine(UUID id) {
        Summary s = summary(id);
        return "Credit " + s.score() + " (" + s.tier() + ")";
    }

    /**
     * Stamps the row with the current time; a failed write is only logged, and the caller is not
     * told.
     */
    private void event(UUID id, String type, int delta, String reason, UUID counterparty, long notionalCents, double mult, String metadata) {
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO credit_events(uuid,event_type,delta,reason,counterparty_uuid," +
                "notional_cents,multiplier,metadata,created_at) VALUES(?,?,?,?,?,?,?,?,?)")) {
            ps.setString(1, id.toString());
            ps.setString(2, type);
            ps.setInt(3, delta);
            ps.setString(4, reason);
            ps.setString(5, counterparty == null ? null : counterparty.toString());
            ps.setLong(6, notionalCents);
            ps.setDouble(7, mult);
            ps.setString(8, metadata);
            ps.setLong(9, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("credit event write failed: " + e.getMessage());
        }
    }

    /**
     * Binds the parameters in order and returns the first column of the first row. No row or a SQL
     * error gives 0, so a failed base read yields 0 rather than defaultScore.
     */
    private long query(String sql, Object... params) {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("credit read failed: " + e.getMessage());
            return 0L;
        }
    }

    @Override
    public synchronized void close() {
        try {
            if (conn != null && !conn.isClosed()) conn.close();
        } catch (SQLException ignored) {}
    }
}
