/*
 * Runs an in-game limit-order market for each item material. Bids lock money in escrow, asks lock
 * items, and crossing orders are matched automatically. Players can also take one chosen order, or
 * sweep the best opposite orders at once. Each settlement path sets gross to unit price times
 * quantity and rounds part-per-million taxes up. The seller is paid net of sell tax, taxes and
 * listing fees go to the treasury, and goods go to an online buyer or into a deliveries table.
 * Open orders, frozen tax rates, last prices and time-bucketed history are kept in memory and
 * mirrored to SQLite, so init must run before anything that touches storage. Credit, anti-abuse,
 * treasury-accounting and notification services are optional and set by setters, and almost every
 * call into them sits in a try that swallows exceptions.
 */
package com.example.emeraldstandard.market;

import com.example.emeraldstandard.abuse.AntiAbuseService;
import com.example.emeraldstandard.credit.CreditPolicyService;
import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.fees.FeePolicy;
import com.example.emeraldstandard.market.pricing.PricingSettings;
import com.example.emeraldstandard.notify.NotificationService;
import com.example.emeraldstandard.treasury.TreasuryService;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/**
 * Unified Market engine (bids/asks + balance settlement + return shipping).
 * DB-persisted: orders, deliveries, prices, order_meta, price_history.
 */
public final class MarketService implements AutoCloseable {

    // ---- Taxes & fees (part-per-million) ----
    private static final int PPM_DENOM = 1_000_000;

    /**
     * Used for the data folder that holds the database file, for the logger that reports SQL
     * failures, and for the scheduler that runs snapshot and prune timers.
     */
    private final Plugin plugin;
    /**
     * Moves balances with withdraw and deposit; withdraw returning false is how every path detects
     * an unaffordable trade, fee or escrow.
     */
    private final EconomyService economy;
    /**
     * Supplies the base listing fee and buy/sell tax rates for a material; the credit policy, when
     * enabled, may replace them per player before use.
     */
    private final FeePolicy feePolicy;
    /**
     * Read on every call rather than cached, so changes to history, bucket size, retention or
     * smoothing take effect on the next trade, snapshot or quote.
     */
    private final PricingSettings pricing;
    /**
     * Account that receives collected fees and taxes only when treasury accounting is absent,
     * disabled or throws; when it is null those amounts are deposited nowhere.
     */
    private final UUID treasury;
    /**
     * Compared after rounding to cents, so a value of 0.25 makes 25 cents the lowest accepted
     * limit price for new bids and asks.
     */
    private final double minPriceDollars;
    /**
     * When true, removeMaterial skips stacks carrying enchantments, lore or custom model data, so
     * only plain items are escrowed or sold.
     */
    private final boolean tradeByMaterialOnly;
    /**
     * Default cap on open orders per player; the credit policy may replace it, and tooManyOrders
     * never lets the effective cap drop below one.
     */
    private final int maxOpenOrdersPerPlayer;

    /**
     * Single SQLite connection opened by init and closed by close; every persistence helper uses
     * it, so those helpers fail with a null reference if called before init.
     */
    private Connection conn;

    /* =====================================================================
     * Orders + matching
     * ===================================================================== */

    private final Map<Material, OrderBook> books = new EnumMap<>(Material.class);
    /**
     * Ids of each player's open orders; its set size is what tooManyOrders counts, so it must stay
     * in step with ordersById and the books, which removeOrder and cancelOrder update together.
     */
    private final Map<UUID, Set<UUID>> ordersByPlayer = new HashMap<>();
    /**
     * Global lookup from order id to the live Order object; the same object sits in a book, so
     * changing qtyRemaining here is seen by the book as well.
     */
    private final Map<UUID, Order> ordersById = new HashMap<>();
    /**
     * Last execution price per material in cents per single item; filled from the prices table at
     * startup and overwritten by every fill through setLastTrade.
     */
    private final Map<Material, Long> lastTradePrice = new EnumMap<>(Material.class);
    /**
     * Rolling buffer of executed fills in arrival order, oldest at the head; setLastTrade trims it
     * to 200 entries.
     */
    private final Deque<RecentTrade> recentTrades = new ArrayDeque<>();
    /**
     * Buy tax rate frozen when each bid is placed, so escrow refunds and trade taxes use the rate
     * the buyer actually paid; a missing entry reads as zero.
     */
    private final Map<UUID, Integer> buyTaxPpmByOrder = new HashMap<>();
    /**
     * Sell tax rate frozen when each ask is placed and charged to that seller whenever the ask is
     * filled; a missing entry reads as zero.
     */
    private final Map<UUID, Integer> sellTaxPpmByOrder = new HashMap<>();

    /**
     * One price point per time bucket per material, oldest first, capped at retentionBuckets
     * entries by both recordHistory and loadHistory.
     */
    private final Map<Material, Deque<PricePoint>> historyByMaterial = new EnumMap<>(Material.class);
    /**
     * Running exponential moving average per material, fed by fills and snapshots only when EMA
     * smoothing is selected.
     */
    private final Map<Material, Long> emaByMaterial = new EnumMap<>(Material.class);
    /**
     * Price written for EMERALD at first boot when no positive stored price exists, so that
     * material always has a quote.
     */
    private final long emeraldBootstrapPriceCents;

    /**
     * Only stores configuration; no database work happens until init, and optional services stay
     * null until their setters are called.
     */
    public MarketService(Plugin plugin, EconomyService economy, FeePolicy feePolicy, PricingSettings pricing,
                         UUID treasury, double minPriceDollars, boolean tradeByMaterialOnly, int maxOpenOrdersPerPlayer) {
        this.plugin = plugin;
        this.economy = economy;
        this.feePolicy = feePolicy;
        this.pricing = pricing;
        this.treasury = treasury;
        this.minPriceDollars = minPriceDollars;
        this.tradeByMaterialOnly = tradeByMaterialOnly;
        this.maxOpenOrdersPerPlayer = maxOpenOrdersPerPlayer;
        // Clamping to one cent keeps the bootstrap price positive even if the economy reports zero
        // or a negative value.
        this.emeraldBootstrapPriceCents = Math.max(1L, economy.emeraldPriceCents());
    }

    // Optional services (injected)

    private CreditService credit;
    /**
     * Optional; while null, creditTrade and creditCancel return at once and trades leave no credit
     * record.
     */
    public void setCreditService(CreditService credit) { this.credit = credit; }

    /** Optional credit policy that adjusts fees and order limits. */
    private CreditPolicyService creditPolicy;

    /**
     * While null or disabled, base fees and the configured open-order limit apply unchanged to
     * every player.
     */
    public void setCreditPolicy(CreditPolicyService creditPolicy) {
        this.creditPolicy = creditPolicy;
    }

    /** Optional anti-abuse engine for trade/cancel governance. */
    private AntiAbuseService antiAbuse;
    /**
     * While null or disabled, every anti-abuse check passes and nothing is recorded.
     */
    public void setAntiAbuse(AntiAbuseService antiAbuse) {
        this.antiAbuse = antiAbuse;
    }

    /** Accounting-aware treasury hook. */
    private TreasuryService treasuryAccounting;
    /**
     * When set and enabled, collectToTreasury credits through it instead of depositing to the
     * treasury account, and fee and tax income is booked through it.
     */
    public void setTreasuryAccounting(TreasuryService treasuryAccounting) {
        this.treasuryAccounting = treasuryAccounting;
    }

    /** Optional notifications (order fills). */
    private NotificationService notifications;
    /**
     * While null, fills produce no player messages.
     */
    public void setNotifications(NotificationService notifications) {
        this.notifications = notifications;
    }

    /**
     * Chooses the price anti-abuse compares an execution against: the smoothed quote, else the
     * mark, else the last trade. Any exception while quoting falls back to the raw last trade,
     * which may itself be null.
     */
    private Long anomalyReferencePrice(Material material) {
        try {
            Quote q = quote(material);
            if (q == null) return lastTradePrice.get(material);
            if (q.smoothedCents() != null) return q.smoothedCents();
            if (q.markCents() != null) return q.markCents();
            return q.lastTradeCents();
        } catch (Exception ignored) {
            return lastTradePrice.get(material);
        }
    }

    /**
     * Only books fee income in treasury accounting; the money itself moves in collectToTreasury,
     * so callers invoke both, one after the other.
     */
    private void treasuryFee(long cents, String ref) {
        if (cents <= 0) return;
        try { if (treasuryAccounting != null) treasuryAccounting.recordFeeIncome(cents, ref); } catch (Exception ignored) {}
    }

    /**
     * Books tax income the same way; zero or negative amounts are skipped so empty entries are
     * never recorded.
     */
    private void treasuryTax(long cents, String ref) {
        if (cents <= 0) return;
        try { if (treasuryAccounting != null) treasuryAccounting.recordTaxIncome(cents, ref); } catch (Exception ignored) {}
    }

    /**
     * Sends the order owner a filled or partially filled message and, when the counterparty
     * differs from the owner, a trade-executed message. Each send has its own try, so a failure on
     * the first does not stop the second.
     */
    private void notifyOrderFill(UUID owner, UUID counterparty, Material material, int qty, boolean partial, int remaining, String source) {
        if (notifications == null) return;
        // Lowercasing with Locale.ROOT keeps the item name independent of the server's default
        // locale.
        String item = material == null ? "item" : material.name().toLowerCase(Locale.ROOT);
        String msg = partial
                ? "[ES] Your order was partially filled: " + qty + " " + item + " (remaining " + remaining + ")"
                : "[ES] Your order was filled: " + qty + " " + item;
        try { notifications.player(owner, partial ? "orderPartiallyFilled" : "orderFilled", msg); } catch (Exception ignored) {}
        try {
            if (counterparty != null && !counterparty.equals(owner)) {
                notifications.player(counterparty, partial ? "orderPartiallyFilled" : "orderFilled", "[ES] Trade executed: " + qty + " " + item + (partial ? " (partial order fill)" : ""));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns a block message, or null to allow the trade. It runs before any balance or item
     * change on its path, and a thrown exception counts as allowed.
     */
    private String antiAbuseCheck(UUID a, UUID b, Material material, long notionalCents, long execPriceCents, String source) {
        if (antiAbuse == null || !antiAbuse.isEnabled()) return null;
        try {
            return antiAbuse.preTradeCheck(a, b, material, notionalCents, execPriceCents, anomalyReferencePrice(material), source);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Records a completed fill for anti-abuse tracking after settlement; exceptions are ignored.
     */
    private void antiAbuseNoteTrade(UUID a, UUID b, Material material, long notionalCents, long execPriceCents, String source) {
        if (antiAbuse == null || !antiAbuse.isEnabled()) return;
        try { antiAbuse.noteExecutedTrade(a, b, material, notionalCents, execPriceCents, source); } catch (Exception ignored) {}
    }

    /**
     * Records a cancellation with its notional value; exceptions are ignored.
     */
    private void antiAbuseNoteCancel(UUID who, String source, long notionalCents) {
        if (antiAbuse == null || !antiAbuse.isEnabled()) return;
        try { antiAbuse.noteCancel(who, source, notionalCents); } catch (Exception ignored) {}
    }

    /**
     * Uses the player's OP flag, looked up through the offline-player record so it works while
     * they are away; any throwable counts as not allowed, which makes match stop.
     */
    private boolean selfTradeAllowed(UUID uuid) {
        try { return Bukkit.getOfflinePlayer(uuid).isOp(); } catch (Throwable ignored) { return false; }
    }

    /**
     * Records the trade twice with the parties swapped, once from each side's view, each in its
     * own try so one failing still lets the other run.
     */
    private void creditTrade(UUID a, UUID b, long notionalCents, String reason) {
        if (credit == null) return;
        try { credit.recordTrade(a, b, notionalCents, reason); } catch (Exception ignored) {}
        try { credit.recordTrade(b, a, notionalCents, reason); } catch (Exception ignored) {}
    }

    /**
     * Records a cancellation penalty against the given player for the cancelled notional.
     */
    private void creditCancel(UUID who, long notionalCents, String reason) {
        if (credit == null) return;
        try { credit.recordCancellationPenalty(who, reason, notionalCents); } catch (Exception ignored) {}
    }

    /**
     * Opens or creates the database, ensures all five tables exist, then loads state in a set
     * order. Prices load before the EMERALD bootstrap check, and history loads before the EMERALD
     * seed point so that point can replace a loaded point in the same bucket.
     */
    public void init() throws SQLException {
        File dbFile = new File(plugin.getDataFolder(), "market.db");
        // Creates the data folder if needed; the result is ignored, and a missing folder surfaces
        // as a connection failure on the next line.
        dbFile.getParentFile().mkdirs();
        // The SQLite JDBC URL takes the absolute file path, so the database location does not
        // depend on the server's working directory.
        conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());

        try (Statement st = conn.createStatement()) {
            // WAL journaling lets reads go on while a write is in progress.
            st.executeUpdate("PRAGMA journal_mode=WAL;");

            // Mirrors the Order fields; qty_remaining is rewritten after each partial fill, and
            // the row is deleted on a full fill or cancel.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS orders (" +
                    "id TEXT PRIMARY KEY," +
                    "player_uuid TEXT NOT NULL," +
                    "side TEXT NOT NULL," +
                    "material TEXT NOT NULL," +
                    "qty_remaining INTEGER NOT NULL," +
                    "limit_price_cents INTEGER NOT NULL," +
                    "created_at INTEGER NOT NULL" +
                    ");");

            // One row per material holding the last execution price and its wall-clock time, kept
            // current by upsertPrice.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS prices (" +
                    "material TEXT PRIMARY KEY," +
                    "last_trade_cents INTEGER," +
                    "last_trade_at INTEGER" +
                    ");");

            // Has no key, so several rows may exist for the same player and material;
            // claimDeliveries reads and deletes all of a player's rows together.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS deliveries (" +
                    "player_uuid TEXT NOT NULL," +
                    "material TEXT NOT NULL," +
                    "qty INTEGER NOT NULL" +
                    ");");

            // Holds the frozen tax rates for each order, keyed by order id, so escrow and
            // settlement math survives a restart.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS order_meta (" +
                    "id TEXT PRIMARY KEY," +
                    "buy_tax_ppm INTEGER NOT NULL DEFAULT 0," +
                    "sell_tax_ppm INTEGER NOT NULL DEFAULT 0" +
                    ");");

            // The composite key allows one row per material per bucket, which the upsert in
            // recordHistory relies on to merge fills within the same bucket.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS price_history (" +
                    "material TEXT NOT NULL," +
                    "bucket_ms INTEGER NOT NULL," +
                    "price_cents INTEGER NOT NULL," +
                    "volume INTEGER NOT NULL DEFAULT 0," +
                    "PRIMARY KEY(material, bucket_ms)" +
                    ");");
        }

        // Unknown material names and non-positive prices are skipped, so the bootstrap check below
        // sees only usable prices.
        loadPrices();

        // Bootstrap EMERALD price if absent (prevents "unpriced" market at first boot)
        if (!lastTradePrice.containsKey(Material.EMERALD) || lastTradePrice.get(Material.EMERALD) == null || lastTradePrice.get(Material.EMERALD) <= 0L) {
            // Kept in memory and stored, so later boots load it as an ordinary last price.
            lastTradePrice.put(Material.EMERALD, emeraldBootstrapPriceCents);
            upsertPrice(Material.EMERALD, emeraldBootstrapPriceCents);
        }

        // Rebuilds books and indexes from the orders table; the meta load that follows restores
        // the tax rates those orders were placed with.
        loadOrders();
        loadOrderMeta();

        // With history disabled, nothing loads, and the deques and EMA map stay empty, so SMA and
        // EMA quotes are null.
        if (pricing.historyEnabled()) {
            loadHistory();
        }

        // Seed history for EMERALD (bootstrap chart)
        if (pricing.historyEnabled()) {
            // Uses the loaded EMERALD price or the bootstrap value with zero volume; if the
            // current bucket already holds a point, that point is replaced in memory and its
            // stored price overwritten while its volume is kept.
            long seed = lastTradePrice.getOrDefault(Material.EMERALD, emeraldBootstrapPriceCents);
            recordHistory(Material.EMERALD, seed, 0);
        }
    }

    /**
     * Snapshots and pruning run on the main thread, which owns the connection. Pruning runs first
     * after 6,000 ticks and then every 36,000 ticks (5 and 30 minutes at 20 ticks per second).
     */
    public void startPricingTasks() {
        // Returns without scheduling anything, so neither snapshots nor pruning run while history
        // is off.
        if (!pricing.historyEnabled()) return;

        if (pricing.snapshotsEnabled() && pricing.snapshotEverySeconds() > 0) {
            // Converts seconds to ticks with a floor of 20; for example, 60 seconds becomes 1200
            // ticks, and 0.5 is impossible because the setting is already whole.
            long ticks = Math.max(20L, pricing.snapshotEverySeconds() * 20L);
            // runTaskTimer calls snapshotPrices on the main thread at a fixed interval, with the
            // first run one interval after start.
            plugin.getServer().getScheduler().runTaskTimer(plugin, this::snapshotPrices, ticks, ticks);
        }

        // prune occasionally
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::pruneHistory, 6000L, 36000L);
    }


    /**
     * Read-only quote (top-of-book + mark + last trade) for UI/status.
     * Prices are stored in cents-per-*single item*.
     */
    public Quote quote(Material material) {
        // Reads both book tops and the last trade, then derives mark and smoothed values. It never
        // modifies state, so UI code can call it freely.
        OrderBook b = books.get(material);
        Long bid = (b == null) ? null : b.bestBid();
        Long ask = (b == null) ? null : b.bestAsk();
        Long last = lastTradePrice.get(material);

        // With mid preferred, the mark is the floor of the bid-ask midpoint when both sides exist,
        // otherwise the last trade; without it, the mark is always the last trade.
        Long mark = pricing.preferMidWhenAvailable() ? computeMark(bid, ask, last) : last;
        if (mark == null && pricing.preferMidWhenAvailable()) {
            // even if preferMid enabled, fall back to last if no book
            mark = last;
        }

        // Smoothing (display/effective price)
        Long sma = null;
        Long ema = null;
        // SMA is recomputed from the last smaWindowBuckets history points on each call, while EMA
        // is read from the running value kept by setLastTrade and snapshots.
        if (pricing.smoothingEnabled() && pricing.smoothingType() == PricingSettings.SmoothingType.SMA) {
            sma = sma(material, pricing.smaWindowBuckets());
        } else if (pricing.smoothingEnabled() && pricing.smoothingType() == PricingSettings.SmoothingType.EMA) {
            ema = emaByMaterial.get(material);
        }

        // The smoothed value follows the selected type and can be null when no history exists even
        // though a mark is present; anomalyReferencePrice then falls through to the mark.
        Long smoothed = null;
        if (pricing.smoothingEnabled()) {
            smoothed = (pricing.smoothingType() == PricingSettings.SmoothingType.SMA) ? sma
                    : (pricing.smoothingType() == PricingSettings.SmoothingType.EMA) ? ema
                    : mark;
        } else {
            smoothed = mark;
        }

        return new Quote(bid, ask, last, mark, smoothed, sma, ema);
    }


    /**
     * Returns the player's open orders oldest first by creation time; ids whose orders are no
     * longer in ordersById are skipped.
     */
    public List<Order> playerOrders(UUID player) {
        Set<UUID> ids = ordersByPlayer.getOrDefault(player, Set.of());
        List<Order> out = new ArrayList<>();
        for (UUID id : ids) {
            Order o = ordersById.get(id);
            if (o != null) out.add(o);
        }
        out.sort(Comparator.comparingLong(o -> o.createdAtMillis));
        return out;
    }

    /**
     * Returns up to the requested number of the newest history prices in chronological order. For
     * five points p1 to p5 and a request of three, the descending walk yields p5, p4, p3, which is
     * reversed to p3, p4, p5.
     */
    public List<Long> recentHistory(Material material, int points) {
        if (!pricing.historyEnabled()) return List.of();
        Deque<PricePoint> d = historyByMaterial.get(material);
        if (d == null || d.isEmpty()) return List.of();

        int n = Math.min(points, d.size());
        ArrayList<Long> out = new ArrayList<>(n);
        // take from tail
        Iterator<PricePoint> it = d.descendingIterator();
        while (it.hasNext() && out.size() < n) {
            PricePoint pp = it.next();
            out.add(pp.priceCents());
        }
        Collections.reverse(out);
        return out;
    }

    /** Time-windowed history (uses wall-clock bucket timestamps). */
    public List<Long> historyWindow(Material material, long windowMillis, int maxPoints) {
        // Keeps bucket prices whose start time lies within the window ending now, falling back to
        // the single last trade when none qualify, then thins the list to at most maxPoints.
        if (!pricing.historyEnabled()) return List.of();
        Deque<PricePoint> d = historyByMaterial.get(material);
        if (d == null || d.isEmpty()) return List.of();

        // A window of zero or less is treated as one millisecond, so the cutoff never lies in the
        // future.
        long cutoff = System.currentTimeMillis() - Math.max(1L, windowMillis);
        // Collect inside window
        ArrayList<Long> raw = new ArrayList<>();
        for (PricePoint pp : d) {
            if (pp.bucketMs() >= cutoff) raw.add(pp.priceCents());
        }
        // An empty window yields the last trade as one point, or an empty list if the material has
        // never traded.
        if (raw.isEmpty()) {
            Long last = lastTradePrice.get(material);
            return last == null ? List.of() : List.of(last);
        }

        // At least one point is returned, so a maxPoints of zero or less acts as one.
        int target = Math.max(1, maxPoints);
        if (raw.size() <= target) return raw;

        // Downsample evenly (deterministic)
        ArrayList<Long> out = new ArrayList<>(target);
        for (int i = 0; i < target; i++) {
            // Spreads picks evenly from first to last. With 10 raw points and a target of 4, idx
            // is floor(i*9/3), giving 0, 3, 6 and 9. With a target of 1, the divisor becomes 1 and
            // only the oldest point is kept.
            int idx = (int) Math.floor(i * (raw.size() - 1.0) / Math.max(1, (target - 1)));
            out.add(raw.get(Math.max(0, Math.min(idx, raw.size() - 1))));
        }
        return out;
    }

    /**
     * Returns one zero-based page of a material's orders, bids before asks. Bids run from highest
     * price and asks from lowest, with earlier orders first at equal prices; null or AIR material
     * and an unknown book give an empty list.
     */
    public List<Order> orderBookPage(Material material, Side sideFilter, int page, int pageSize) {
        if (material == null || material == Material.AIR) return List.of();
        OrderBook b = books.get(material);
        if (b == null) return List.of();

        // Copies the book's index so sorting and filtering never disturb the heaps or the map
        // inside the book.
        List<Order> all = new ArrayList<>(b.index.values());
        if (sideFilter != null) all.removeIf(o -> o.side != sideFilter);

        all.sort((a, c) -> {
            if (a.side != c.side) return (a.side == Side.BUY) ? -1 : 1; // bids first
            if (a.side == Side.BUY) {
                int cmp = Long.compare(c.limitPriceCents, a.limitPriceCents); // high to low
                if (cmp != 0) return cmp;
            } else {
                int cmp = Long.compare(a.limitPriceCents, c.limitPriceCents); // low to high
                if (cmp != 0) return cmp;
            }
            return Long.compare(a.createdAtMillis, c.createdAtMillis);
        });

        // A page size below one becomes one, and a negative page becomes page zero. With 25
        // orders, page 2 of size 10 starts at 20 and ends at 25.
        int safePageSize = Math.max(1, pageSize);
        int start = Math.max(0, page) * safePageSize;
        if (start >= all.size()) return List.of();
        int end = Math.min(all.size(), start + safePageSize);
        // Copies the sublist so the caller's list does not depend on the sorted working list.
        return new ArrayList<>(all.subList(start, end));
    }

    /**
     * Counts open orders in a material's book, optionally on one side only, scanning the index
     * when a side is given.
     */
    public int orderBookCount(Material material, Side sideFilter) {
        if (material == null || material == Material.AIR) return 0;
        OrderBook b = books.get(material);
        if (b == null) return 0;
        if (sideFilter == null) return b.index.size();
        int n = 0;
        for (Order o : b.index.values()) if (o.side == sideFilter) n++;
        return n;
    }

    /**
     * Returns the whole sorted book as one page sized to the current count, so it shares
     * orderBookPage's ordering.
     */
    public List<Order> orderBookSnapshot(Material material, Side sideFilter) {
        if (material == null || material == Material.AIR) return List.of();
        int count = Math.max(0, orderBookCount(material, sideFilter));
        if (count == 0) return List.of();
        return orderBookPage(material, sideFilter, 0, Math.max(1, count));
    }

    /**
     * A null id returns null instead of being looked up.
     */
    public Order getOrder(UUID id) {
        return (id == null) ? null : ordersById.get(id);
    }

    /** Recent trades from the in-memory rolling buffer (most recent first). */
    public synchronized List<RecentTrade> recentTrades(Material material, int limit) {
        // The limit is clamped to between 1 and 30 and counts only trades that match the filter; a
        // null material matches every trade, and results run newest first.
        int lim = Math.max(1, Math.min(30, limit));
        ArrayList<RecentTrade> out = new ArrayList<>(lim);
        Iterator<RecentTrade> it = recentTrades.descendingIterator();
        while (it.hasNext() && out.size() < lim) {
            RecentTrade r = it.next();
            if (material != null && r.material() != material) continue;
            out.add(r);
        }
        return out;
    }

    /** Preview the cost/proceeds for taking an order at the current limit price. */
    public TakePreview previewTakeOrder(UUID actor, UUID orderId, int qty) {
        // Runs the same fee and tax math as takeOrder without changing anything. Unlike takeOrder,
        // it trims an oversized quantity to what remains, and it does not run the self-trade or
        // anti-abuse checks; it returns null for quantity zero or less or an unknown order.
        if (qty <= 0) return null;
        Order o = ordersById.get(orderId);
        if (o == null) return null;
        if (qty > o.qtyRemaining) qty = o.qtyRemaining;

        Material material = o.material;
        // Gross is the order's limit price times the quantity taken, so a preview always prices at
        // the resting order's limit.
        long gross = safeMul(o.limitPriceCents, qty);

        long buyTax = 0L;
        long sellTax = 0L;
        // Taking a SELL order makes the actor the buyer: the buy tax comes from the actor's
        // credit-adjusted fees, and the sell tax is the rate frozen on the order.
        if (o.side == Side.SELL) {
            // buying from seller; seller may have maker taxes via order meta
            FeePolicy.Fees buyerFees = feePolicy.feesFor(material);
            try {
                if (creditPolicy != null && creditPolicy.isEnabled() && actor != null) {
                    buyerFees = creditPolicy.applyForBuyer(actor, material, buyerFees);
                }
            } catch (Exception ignored) {}
            // Both taxes round up. For example, a gross of 1000 cents at a rate of 25,000 ppm
            // gives exactly 25 cents of buy tax.
            buyTax = calcTax(gross, buyerFees.buyTaxPpm());
            sellTax = calcTax(gross, sellTaxPpmByOrder.getOrDefault(o.id, 0));
        } else {
            // selling to buyer; buyer tax comes from the order meta, seller tax from the actor's fees
            FeePolicy.Fees sellerFees = feePolicy.feesFor(material);
            try {
                if (creditPolicy != null && creditPolicy.isEnabled() && actor != null) {
                    sellerFees = creditPolicy.applyForSeller(actor, material, sellerFees);
                }
            } catch (Exception ignored) {}
            buyTax = calcTax(gross, buyTaxPpmByOrder.getOrDefault(o.id, 0));
            sellTax = calcTax(gross, sellerFees.sellTaxPpm());
        }

        long buyerPays = gross + buyTax;
        // Seller proceeds never go below zero, even when the sell tax exceeds the gross.
        long sellerReceives = Math.max(0L, gross - sellTax);
        return new TakePreview(o.id, o.player, o.side, o.material, qty, o.limitPriceCents, gross, buyTax, sellTax, buyerPays, sellerReceives);
    }

    /**
     * Uses the owner's last known name, or the first eight characters of the owner's UUID text
     * when no name is recorded.
     */
    public String orderOwnerName(UUID orderId) {
        Order o = ordersById.get(orderId);
        if (o == null) return "unknown";
        OfflinePlayer off = Bukkit.getOfflinePlayer(o.player);
        return off.getName() != null ? off.getName() : o.player.toString().substring(0, 8);
    }

    /**
     * Takes an existing order.
     * - If you TAKE a SELL order: you pay gross+buy tax and receive goods instantly.
     * - If you TAKE a BUY order: you remove inventory instantly and receive sell-tax-adjusted proceeds,
     *   while the order qty decrements and the goods are shipped to the buyer.
     *
     * @return null on success, otherwise an error message.
     */
    public String takeOrder(Player actor, UUID orderId, int qty) {
        // Unlike the preview, an oversized quantity is rejected here rather than trimmed, so the
        // caller must ask for no more than what remains.
        if (qty <= 0) return "Quantity must be > 0.";
        Order o = ordersById.get(orderId);
        if (o == null) return "Order not found.";
        if (qty > o.qtyRemaining) return "Quantity exceeds order remaining (" + o.qtyRemaining + ").";
        // A non-OP player may not take their own order; OP players may.
        if (o.player.equals(actor.getUniqueId()) && !actor.isOp()) return "You cannot trade with your own order unless you are OP.";

        Material material = o.material;

        // Taking an ask: the actor pays now and gets the items at once, because the seller's items
        // were removed into escrow when the ask was placed.
        if (o.side == Side.SELL) {
            // Buy from creator: taker pays
            FeePolicy.Fees buyerFees = feePolicy.feesFor(material);
            try {
                if (creditPolicy != null && creditPolicy.isEnabled()) {
                    buyerFees = creditPolicy.applyForBuyer(actor.getUniqueId(), material, buyerFees);
                }
            } catch (Exception ignored) {}

            // Priced at the ask's limit, so the taker pays exactly the listed unit price plus
            // their own buy tax.
            long gross = safeMul(o.limitPriceCents, qty);

            // Anti-abuse checks (block before economy mutations)
            String abuseBlock = antiAbuseCheck(actor.getUniqueId(), o.player, material, gross, o.limitPriceCents, "market_take_ask");
            // Returns before any withdrawal, so a blocked take changes nothing.
            if (abuseBlock != null) return abuseBlock;
            long buyTax = calcTax(gross, buyerFees.buyTaxPpm());
            long sellTax = calcTax(gross, sellTaxPpmByOrder.getOrDefault(o.id, 0));

            long buyerCost = gross + buyTax;
            long sellerReceives = Math.max(0L, gross - sellTax);

            // The earlier checks change no state, so this withdrawal is the first mutation, and
            // failing it leaves everything untouched.
            if (!economy.withdraw(actor.getUniqueId(), buyerCost)) return "Not enough balance.";
            // Escrowed items cover the seller's side, so only the net proceeds move to the seller.
            economy.deposit(o.player, sellerReceives);

            // Both taxes go to the treasury. With a gross of 1000, a buy tax of 25 and a sell tax
            // of 20, the buyer pays 1025, the seller receives 980 and the treasury gets 45, which
            // together balance.
            long collected = buyTax + sellTax;
            if (collected > 0L) {
                collectToTreasury(collected);
                treasuryTax(collected, "market_trade_tax");
            }

            // Deliver
            actor.getInventory().addItem(new ItemStack(material, qty)).values()
                    .forEach(rem -> actor.getWorld().dropItemNaturally(actor.getLocation(), rem));

            // The quantity is reduced only after payment and delivery; a full fill removes the
            // order from every index, the database and the tax maps, while a partial fill rewrites
            // the stored quantity.
            o.qtyRemaining -= qty;
            // Records the fill at the ask's limit, which updates the last price, the recent-trades
            // buffer, history and EMA.
            setLastTrade(material, o.limitPriceCents, qty);
            // Captures the remaining quantity after this fill so the notification can say whether
            // the order was only partly filled.
            int remAfter = o.qtyRemaining;
            if (o.qtyRemaining <= 0) removeOrder(o);
            else updateOrderQty(o);

            // The order owner is the maker here and the actor is the counterparty.
            notifyOrderFill(o.player, actor.getUniqueId(), material, qty, remAfter > 0, remAfter, "market_take_ask");

            // Credit and anti-abuse see the gross before taxes as the trade's notional value.
            creditTrade(actor.getUniqueId(), o.player, gross, "market_take_ask");
            antiAbuseNoteTrade(actor.getUniqueId(), o.player, material, gross, o.limitPriceCents, "market_take_ask");
            return null;

        } else {
            // Sell to creator: taker provides inventory immediately
            int removed = removeMaterial(actor, material, qty, tradeByMaterialOnly);
            // Items must be removed before settlement. If the player has fewer than requested,
            // whatever was taken is handed back, and anything that no longer fits drops at the
            // player's feet.
            if (removed < qty) {
                // return any removed items
                if (removed > 0) {
                    actor.getInventory().addItem(new ItemStack(material, removed)).values()
                            .forEach(rem -> actor.getWorld().dropItemNaturally(actor.getLocation(), rem));
                }
                return "You don't have enough of that item.";
            }

            // Taking a bid makes the actor the seller, so the sell tax comes from the actor's
            // credit-adjusted fees.
            FeePolicy.Fees sellerFees = feePolicy.feesFor(material);
            try {
                if (creditPolicy != null && creditPolicy.isEnabled()) {
                    sellerFees = creditPolicy.applyForSeller(actor.getUniqueId(), material, sellerFees);
                }
            } catch (Exception ignored) {}

            long gross = safeMul(o.limitPriceCents, qty);

            // Anti-abuse checks (block before economy mutations)
            String abuseBlock = antiAbuseCheck(actor.getUniqueId(), o.player, material, gross, o.limitPriceCents, "market_take_bid");
            // The items were already removed above, so a block must give them back before
            // returning.
            if (abuseBlock != null) {
                actor.getInventory().addItem(new ItemStack(material, qty)).values()
                        .forEach(rem -> actor.getWorld().dropItemNaturally(actor.getLocation(), rem));
                return abuseBlock;
            }
            long sellTax = calcTax(gross, sellerFees.sellTaxPpm());
            // The buyer's tax uses the rate frozen on the bid; that tax and the gross were
            // escrowed when the bid was placed, so nothing is withdrawn from the buyer now.
            long buyTax = calcTax(gross, buyTaxPpmByOrder.getOrDefault(o.id, 0));
            long sellerProceeds = Math.max(0L, gross - sellTax);

            // The actor is paid net of their sell tax, funded by the bid's escrow.
            economy.deposit(actor.getUniqueId(), sellerProceeds);

            // Ship inventory to buyer (escrowed funds already held)
            Player buyerOnline = Bukkit.getPlayer(o.player);
            // An online buyer receives the items directly, with overflow dropped at their
            // location; an offline buyer gets a queued delivery row.
            if (buyerOnline != null) {
                buyerOnline.getInventory().addItem(new ItemStack(material, qty)).values()
                        .forEach(rem -> buyerOnline.getWorld().dropItemNaturally(buyerOnline.getLocation(), rem));
            } else {
                addDelivery(o.player, material, qty);
            }

            // The buyer's tax portion of the escrow and the seller's withheld tax both go to the
            // treasury.
            long collected = buyTax + sellTax;
            if (collected > 0L) {
                collectToTreasury(collected);
                treasuryTax(collected, "market_trade_tax");
            }

            // Same fill bookkeeping as the ask branch, after the items and money have moved.
            o.qtyRemaining -= qty;
            setLastTrade(material, o.limitPriceCents, qty);
            int remAfter = o.qtyRemaining;
            if (o.qtyRemaining <= 0) removeOrder(o);
            else updateOrderQty(o);

            notifyOrderFill(o.player, actor.getUniqueId(), material, qty, remAfter > 0, remAfter, "market_take_bid");

            creditTrade(actor.getUniqueId(), o.player, gross, "market_take_bid");
            antiAbuseNoteTrade(actor.getUniqueId(), o.player, material, gross, o.limitPriceCents, "market_take_bid");
            return null;
        }
    }

    /**
     * Only the owner, or a holder of the admin permission, may cancel. The order leaves every
     * index and the database before its escrow is returned, and the method returns false for
     * unknown ids or no authority.
     */
    public boolean cancelOrder(Player actor, UUID orderId) {
        Order o = ordersById.get(orderId);
        if (o == null) return false;
        if (!o.player.equals(actor.getUniqueId()) && !actor.hasPermission("emeraldstandard.admin")) return false;

        OrderBook b = books.get(o.material);
        if (b != null) b.remove(orderId);
        ordersById.remove(orderId);
        // getOrDefault with a fresh set makes a missing player entry harmless.
        ordersByPlayer.getOrDefault(o.player, new HashSet<>()).remove(orderId);

        deleteOrder(orderId);
        deleteOrderMeta(orderId);

        // Refunds the remaining escrow of a bid: remaining quantity times limit plus tax at the
        // frozen rate. With a limit of 50, 4 remaining and 20,000 ppm, that is 200 plus 4, so 204.
        if (o.side == Side.BUY) {
            // The frozen rate is read here, before the tax-map entries are cleared further down.
            int buyTax = buyTaxPpmByOrder.getOrDefault(orderId, 0);
            long base = safeMul(o.limitPriceCents, o.qtyRemaining);
            long tax = calcTax(base, buyTax);
            long refund = base + tax;
            economy.deposit(o.player, refund);
        } else {
            // Return remaining items
            Player online = Bukkit.getPlayer(o.player);
            // Remaining ask items go back to the order's owner, not to the acting admin: directly
            // if the owner is online, otherwise as a delivery.
            if (online != null) {
                online.getInventory().addItem(new ItemStack(o.material, o.qtyRemaining)).values()
                        .forEach(rem -> online.getWorld().dropItemNaturally(online.getLocation(), rem));
            } else {
                addDelivery(o.player, o.material, o.qtyRemaining);
            }
        }

        // Cleared only after the refund above has used the frozen rate.
        buyTaxPpmByOrder.remove(orderId);
        sellTaxPpmByOrder.remove(orderId);

        // The penalty and anti-abuse note use the cancelled remainder's notional value and are
        // recorded against the actor, which for an admin cancel is the admin rather than the
        // owner.
        long cancelNotional = safeMul(o.limitPriceCents, o.qtyRemaining);
        try { creditCancel(actor.getUniqueId(), cancelNotional, "market_cancel"); } catch (Exception ignored) {}
        antiAbuseNoteCancel(actor.getUniqueId(), "market_cancel", cancelNotional);
        return true;
    }


    /**
     * Validates the request, blocks an obvious self-trade, charges any listing fee, and escrows
     * the full cost at the limit price plus buy tax. It then adds, persists and matches the bid,
     * returning null on success or an error message.
     */
    public String placeBuy(Player player, Material material, int qty, long limitPriceCents) {
        if (material == Material.AIR) return "Invalid material.";
        if (qty <= 0) return "Quantity must be > 0.";
        // The dollar minimum is rounded to cents first; with 0.25 configured, any limit below 25
        // cents is refused.
        if (limitPriceCents < Math.round(minPriceDollars * 100.0)) return "Price too low.";
        if (tooManyOrders(player)) return "Too many open orders.";

        // Only the current best ask is checked; a deeper own ask reached later is left to match,
        // which stops rather than self-trade unless the player is OP.
        OrderBook selfGuardBook = books.get(material);
        if (selfGuardBook != null) {
            Order bestOpp = selfGuardBook.peekBestAsk();
            if (bestOpp != null && bestOpp.player.equals(player.getUniqueId()) && !player.isOp() && bestOpp.limitPriceCents <= limitPriceCents) {
                return "Your order would self-trade against your own ask (blocked unless OP).";
            }
        }

        FeePolicy.Fees fees = feePolicy.feesFor(material);
        try {
            if (creditPolicy != null && creditPolicy.isEnabled()) {
                fees = creditPolicy.applyForOrderPlacer(player.getUniqueId(), material, fees, true, false);
            }
        } catch (Exception ignored) {}
        // The listing fee is taken before the escrow withdrawal, and the later return when escrow
        // is unaffordable does not give the fee back.
        if (fees.listingFeeCents() > 0 && !economy.withdraw(player.getUniqueId(), fees.listingFeeCents())) {
            return "Not enough balance for listing fee.";
        }
        if (fees.listingFeeCents() > 0) {
            collectToTreasury(fees.listingFeeCents());
            treasuryFee(fees.listingFeeCents(), "market_order_listing");
        }

        // Escrow is the base plus buy tax. A limit of 125 cents for 8 items is 1000, plus 25 at
        // 25,000 ppm, so 1025 is withheld.
        long base = safeMul(limitPriceCents, qty);
        long tax = calcTax(base, fees.buyTaxPpm());
        long escrow = base + tax;

        if (!economy.withdraw(player.getUniqueId(), escrow)) return "Not enough balance.";

        // The creation time sets priority among orders at the same price and decides which side is
        // maker in match.
        Order o = new Order(UUID.randomUUID(), player.getUniqueId(), Side.BUY, material, qty, limitPriceCents, System.currentTimeMillis());
        ordersById.put(o.id, o);
        ordersByPlayer.computeIfAbsent(o.player, k -> new HashSet<>()).add(o.id);
        books.computeIfAbsent(material, k -> new OrderBook()).add(o);

        // The order row, its meta row and the in-memory rate are all written before matching,
        // because match and any removal read and delete them.
        insertOrder(o);
        upsertOrderMeta(o.id, fees.buyTaxPpm(), 0);
        buyTaxPpmByOrder.put(o.id, fees.buyTaxPpm());

        // May fill the new bid at once, partly or fully, in which case it is already removed by
        // the time this returns.
        match(material);
        return null;
    }

    /**
     * Mirrors placeBuy, but escrows items instead of money and freezes the seller's tax rate on
     * the order.
     */
    public String placeSell(Player player, Material material, int qty, long limitPriceCents) {
        if (material == Material.AIR) return "Invalid material.";
        if (qty <= 0) return "Quantity must be > 0.";
        if (limitPriceCents < Math.round(minPriceDollars * 100.0)) return "Price too low.";
        if (tooManyOrders(player)) return "Too many open orders.";

        OrderBook selfGuardBook = books.get(material);
        if (selfGuardBook != null) {
            Order bestOpp = selfGuardBook.peekBestBid();
            // Blocks only when the player's own bid is at the top and would cross this ask.
            if (bestOpp != null && bestOpp.player.equals(player.getUniqueId()) && !player.isOp() && bestOpp.limitPriceCents >= limitPriceCents) {
                return "Your order would self-trade against your own bid (blocked unless OP).";
            }
        }

        FeePolicy.Fees fees = feePolicy.feesFor(material);
        try {
            if (creditPolicy != null && creditPolicy.isEnabled()) {
                fees = creditPolicy.applyForOrderPlacer(player.getUniqueId(), material, fees, false, true);
            }
        } catch (Exception ignored) {}
        // The listing fee is collected before the inventory check, and a failed item removal below
        // does not refund it.
        if (fees.listingFeeCents() > 0 && !economy.withdraw(player.getUniqueId(), fees.listingFeeCents())) {
            return "Not enough balance for listing fee.";
        }

        if (fees.listingFeeCents() > 0) {
            collectToTreasury(fees.listingFeeCents());
            treasuryFee(fees.listingFeeCents(), "market_order_listing");
        }

        // Takes the items into escrow; if the player is short, the partial amount is returned and
        // no order is created.
        int removed = removeMaterial(player, material, qty, tradeByMaterialOnly);
        if (removed < qty) {
            if (removed > 0) {
                player.getInventory().addItem(new ItemStack(material, removed)).values()
                        .forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
            }
            return "You don't have enough of that item.";
        }

        Order o = new Order(UUID.randomUUID(), player.getUniqueId(), Side.SELL, material, qty, limitPriceCents, System.currentTimeMillis());
        ordersById.put(o.id, o);
        ordersByPlayer.computeIfAbsent(o.player, k -> new HashSet<>()).add(o.id);
        books.computeIfAbsent(material, k -> new OrderBook()).add(o);

        insertOrder(o);
        // Records only a sell rate; the buy rate stays zero because a buyer's rate lives on the
        // buyer's own order.
        upsertOrderMeta(o.id, 0, fees.sellTaxPpm());
        sellTaxPpmByOrder.put(o.id, fees.sellTaxPpm());

        match(material);
        return null;
    }

    /** Instantly buy from the best ask (approx). */
    public String instantBuy(Player player, Material material, int qty) {
        // Sweeps asks from best price up, settling each as a separate fill at that ask's limit.
        // The sweep stops when the quantity is met, the book empties, the player's own ask comes
        // up, anti-abuse blocks, or the balance runs out, and earlier fills in the sweep stay
        // done.
        if (qty <= 0) return "Quantity must be > 0.";

        // Apply credit-tier buy tax discount (and any other dynamic buy-tax modifier) for instant buys
        FeePolicy.Fees buyerFees = feePolicy.feesFor(material);
        // The buyer's fees are resolved once and used for every fill in the sweep.
        try {
            if (creditPolicy != null && creditPolicy.isEnabled()) {
                buyerFees = creditPolicy.applyForBuyer(player.getUniqueId(), material, buyerFees);
            }
        } catch (Exception ignored) {}

        OrderBook b = books.get(material);
        // No book, or a book with no asks, means nothing is bought.
        if (b == null || b.asks.isEmpty()) return "No sell orders available.";

        int remaining = qty;
        while (remaining > 0) {
            Order bestAsk = b.peekBestAsk();
            if (bestAsk == null) break;

            // Reaching the player's own ask at the top ends the sweep, keeping any fills already
            // made.
            if (bestAsk.player.equals(player.getUniqueId()) && !player.isOp()) return "You cannot buy from your own order unless OP. Use /market book to choose another order.";

            // Each fill takes the smaller of what is still wanted and what the ask has left.
            int tradeQty = Math.min(remaining, bestAsk.qtyRemaining);
            long tradePrice = bestAsk.limitPriceCents;

            long gross = safeMul(tradePrice, tradeQty);

            // Anti-abuse checks (block before economy mutations)
            String abuseBlock = antiAbuseCheck(player.getUniqueId(), bestAsk.player, material, gross, tradePrice, "market_instant_buy");
            if (abuseBlock != null) return abuseBlock;
            long buyTax = calcTax(gross, buyerFees.buyTaxPpm());

            long buyerCost = gross + buyTax;
            // Payment is withdrawn per fill, so a balance that runs out partway ends the sweep
            // with the earlier fills kept.
            if (!economy.withdraw(player.getUniqueId(), buyerCost)) return "Not enough balance.";

            // The seller's frozen rate from the ask's meta sets the tax withheld from their
            // proceeds.
            int sellerTaxPpm = sellTaxPpmByOrder.getOrDefault(bestAsk.id, 0);
            long sellTax = calcTax(gross, sellerTaxPpm);
            long sellerProceeds = Math.max(0L, gross - sellTax);
            economy.deposit(bestAsk.player, sellerProceeds);

            long collected = buyTax + sellTax;
            if (collected > 0L) {
                collectToTreasury(collected);
                treasuryTax(collected, "market_trade_tax");
            }

            player.getInventory().addItem(new ItemStack(material, tradeQty)).values()
                    .forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));

            // Reducing the ask before the next loop turn lets removeOrder drop an exhausted ask,
            // so the next peek sees the next best.
            bestAsk.qtyRemaining -= tradeQty;
            remaining -= tradeQty;

            setLastTrade(material, tradePrice, tradeQty);

            // Record the trade for credit and anti-abuse tracking
            creditTrade(player.getUniqueId(), bestAsk.player, gross, "market_instant_buy");
            antiAbuseNoteTrade(player.getUniqueId(), bestAsk.player, material, gross, tradePrice, "market_instant_buy");

            // Captured so the notification shows the ask's remainder after this fill.
            int remAsk = bestAsk.qtyRemaining;
            if (bestAsk.qtyRemaining <= 0) removeOrder(bestAsk);
            else updateOrderQty(bestAsk);

            notifyOrderFill(bestAsk.player, player.getUniqueId(), material, tradeQty, remAsk > 0, remAsk, "market_instant_buy");
        }

        // Reports a shortfall. For example, asking for 10 against asks of 4 and 3 leaves 3
        // unfilled, giving the message Only filled 7/10.
        return remaining == 0 ? null : "Only filled " + (qty - remaining) + "/" + qty + ".";
    }

    /** Instantly sell to the best bid (approx). */
    public String instantSell(Player player, Material material, int qty) {
        // Removes up to the requested items first, then fills bids from the highest price down,
        // each at that bid's limit; anything unsold goes back to the player.
        if (qty <= 0) return "Quantity must be > 0.";
        FeePolicy.Fees sellerFees = feePolicy.feesFor(material);
        try {
            if (creditPolicy != null && creditPolicy.isEnabled()) {
                sellerFees = creditPolicy.applyForSeller(player.getUniqueId(), material, sellerFees);
            }
        } catch (Exception ignored) {}
        OrderBook b = books.get(material);
        if (b == null || b.bids.isEmpty()) return "No buy orders available.";

        // Remove inventory up-front
        int removed = removeMaterial(player, material, qty, tradeByMaterialOnly);
        // Only removed items are offered. A player holding 6 of 10 requested sells at most 6, and
        // the final message is measured against 6.
        if (removed <= 0) return "You don't have that item.";

        // Counts down from the items actually removed, not the quantity requested.
        int remaining = removed;
        while (remaining > 0) {
            Order bestBid = b.peekBestBid();
            if (bestBid == null) break;


            // The player's own bid at the top stops the sweep, and the unsold items are handed
            // back.
            if (bestBid.player.equals(player.getUniqueId()) && !player.isOp()) {
                // Return remaining inventory
                player.getInventory().addItem(new ItemStack(material, remaining)).values()
                        .forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
                return "You cannot sell into your own order unless OP. Use /market book to choose another order.";
            }
            int tradeQty = Math.min(remaining, bestBid.qtyRemaining);
            long tradePrice = bestBid.limitPriceCents;

            long gross = safeMul(tradePrice, tradeQty);

            // Anti-abuse checks (block before economy mutations)
            String abuseBlock = antiAbuseCheck(player.getUniqueId(), bestBid.player, material, gross, tradePrice, "market_instant_sell");
            if (abuseBlock != null) {
                // Return remaining inventory
                player.getInventory().addItem(new ItemStack(material, remaining)).values()
                        .forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
                return abuseBlock;
            }
            // The buyer's frozen rate was escrowed with the bid, so this buy tax comes out of that
            // escrow.
            int buyerTaxPpm = buyTaxPpmByOrder.getOrDefault(bestBid.id, 0);
            long sellTax = calcTax(gross, sellerFees.sellTaxPpm());
            long sellerProceeds = Math.max(0L, gross - sellTax);
            // The seller is paid net of their own sell tax; the bid's escrow already covers the
            // gross.
            economy.deposit(player.getUniqueId(), sellerProceeds);

            // deliver to buyer (or queue a delivery)
            Player buyerOnline = Bukkit.getPlayer(bestBid.player);
            // An online buyer gets the items now; an offline buyer gets a delivery row.
            if (buyerOnline != null) {
                buyerOnline.getInventory().addItem(new ItemStack(material, tradeQty)).values()
                        .forEach(rem -> buyerOnline.getWorld().dropItemNaturally(buyerOnline.getLocation(), rem));
            } else {
                addDelivery(bestBid.player, material, tradeQty);
            }

            long buyTax = calcTax(gross, buyerTaxPpm);
            long collected = buyTax + sellTax;
            if (collected > 0L) {
                collectToTreasury(collected);
                treasuryTax(collected, "market_trade_tax");
            }

            // Reducing the bid before the next loop turn lets removeOrder drop an exhausted bid.
            bestBid.qtyRemaining -= tradeQty;
            remaining -= tradeQty;

            setLastTrade(material, tradePrice, tradeQty);

            // Record the trade for credit and anti-abuse tracking
            creditTrade(player.getUniqueId(), bestBid.player, gross, "market_instant_sell");
            antiAbuseNoteTrade(player.getUniqueId(), bestBid.player, material, gross, tradePrice, "market_instant_sell");

            int remBid = bestBid.qtyRemaining;
            if (bestBid.qtyRemaining <= 0) removeOrder(bestBid);
            else updateOrderQty(bestBid);

            notifyOrderFill(bestBid.player, player.getUniqueId(), material, tradeQty, remBid > 0, remBid, "market_instant_sell");
        }

        // Whatever no bid absorbed goes back to the player, with overflow dropped at their feet.
        if (remaining > 0) {
            player.getInventory().addItem(new ItemStack(material, remaining)).values()
                    .forEach(rem -> player.getWorld().dropItemNaturally(player.getLocation(), rem));
        }

        // Measures filled against removed. For example, with 6 removed and bids for 4, the message
        // reads Only filled 4/6.
        return remaining == 0 ? null : "Only filled " + (removed - remaining) + "/" + removed + ". Unfilled returned.";
    }

    /**
     * Reads and deletes all of a player's queued deliveries in one transaction and returns them
     * for the caller to hand out. On any SQL error it rolls back and returns an empty list, so the
     * rows stay for a later claim.
     */
    public List<Delivery> claimDeliveries(UUID player) {
        List<Delivery> out = new ArrayList<>();
        try {
            // Turning autocommit off makes the select and delete commit together, so no row is
            // both returned and kept.
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement("SELECT material, qty FROM deliveries WHERE player_uuid = ?")) {
                ps.setString(1, player.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Material m = Material.matchMaterial(rs.getString(1));
                        // Rows with an unknown material name are skipped, yet the delete below
                        // still removes them.
                        if (m == null) continue;
                        int qty = rs.getInt(2);
                        if (qty > 0) out.add(new Delivery(m, qty));
                    }
                }
            }
            try (PreparedStatement del = conn.prepareStatement("DELETE FROM deliveries WHERE player_uuid = ?")) {
                del.setString(1, player.toString());
                del.executeUpdate();
            }
            conn.commit();
            // Restores autocommit so later single statements commit on their own again.
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            plugin.getLogger().warning("claimDeliveries failed: " + e.getMessage());
            // The rows stay after the rollback, so nothing read is handed out now.
            out.clear();
            try {
                conn.rollback();
                conn.setAutoCommit(true);
            } catch (SQLException ignored) {}
        }
        return out;
    }

    /**
     * Queues items for a player who is offline; a quantity of zero or less is ignored, and an
     * insert failure is only logged.
     */
    private void addDelivery(UUID player, Material material, int qty) {
        if (qty <= 0) return;
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO deliveries(player_uuid,material,qty) VALUES(?,?,?)")) {
            ps.setString(1, player.toString());
            ps.setString(2, material.name());
            ps.setInt(3, qty);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("addDelivery failed: " + e.getMessage());
        }
    }

    /**
     * Compares the player's open-order count with the limit, which the credit policy may change
     * and which never falls below one. With a limit of 5, a player holding 5 open orders is
     * refused.
     */
    private boolean tooManyOrders(Player player) {
        int limit = maxOpenOrdersPerPlayer;
        try {
            if (creditPolicy != null && creditPolicy.isEnabled()) {
                limit = creditPolicy.maxOpenOrders(player.getUniqueId(), limit);
            }
        } catch (Exception ignored) {}

        return ordersByPlayer.getOrDefault(player.getUniqueId(), Set.of()).size() >= Math.max(1, limit);
    }

    /**
     * Repeatedly fills the best bid against the best ask while the book is crossed, each fill at
     * the older order's limit. It stops when the book is no longer crossed, when a non-OP player
     * would trade with themselves, or when anti-abuse blocks, leaving crossed orders resting.
     */
    private void match(Material material) {
        OrderBook book = books.get(material);
        if (book == null) return;

        while (true) {
            Order bid = book.peekBestBid();
            Order ask = book.peekBestAsk();
            if (bid == null || ask == null) return;
            // The book is not crossed, so no further fill is possible.
            if (bid.limitPriceCents < ask.limitPriceCents) return;

            // Maker is the older order.
            boolean makerIsBid = bid.createdAtMillis <= ask.createdAtMillis;
            // On equal creation times, the bid counts as maker.
            Order maker = makerIsBid ? bid : ask;

            int tradeQty = Math.min(bid.qtyRemaining, ask.qtyRemaining);
            // Priced at the maker's limit. For example, an older ask at 90 against a new bid at
            // 100 trades at 90, and the buyer is refunded the difference further down.
            long tradePrice = maker.limitPriceCents;

            // Bids hold BUY orders and asks hold SELL orders, so these select the bid and the ask
            // respectively.
            Order buyOrder = (bid.side == Side.BUY) ? bid : ask;
            Order sellOrder = (ask.side == Side.SELL) ? ask : bid;

            // Both orders belong to the same player; unless that player is OP, matching stops for
            // this material.
            if (buyOrder.player.equals(sellOrder.player)) {
                // Prevent self-trading unless the player is OP.
                if (!selfTradeAllowed(buyOrder.player)) return;
            }

            long gross = safeMul(tradePrice, tradeQty);

            // Anti-abuse checks (block before economy mutations)
            String abuseBlock = antiAbuseCheck(buyOrder.player, sellOrder.player, material, gross, tradePrice, "market_match");
            // A block ends matching for this material, leaving both orders in the book.
            if (abuseBlock != null) return;
            int buyTaxPpm = buyTaxPpmByOrder.getOrDefault(buyOrder.id, 0);
            int sellTaxPpm = sellTaxPpmByOrder.getOrDefault(sellOrder.id, 0);
            long buyTax = calcTax(gross, buyTaxPpm);
            long sellTax = calcTax(gross, sellTaxPpm);

            // Buyer pays upfront; escrow already held. Settle seller.
            long sellerProceeds = Math.max(0L, gross - sellTax);
            // The buyer's escrow already holds the gross at their limit plus tax, so only the
            // seller is paid here.
            economy.deposit(sellOrder.player, sellerProceeds);

            long collected = buyTax + sellTax;
            if (collected > 0L) {
                collectToTreasury(collected);
                treasuryTax(collected, "market_trade_tax");
            }

            creditTrade(buyOrder.player, sellOrder.player, gross, "market_match");
            antiAbuseNoteTrade(buyOrder.player, sellOrder.player, material, gross, tradePrice, "market_match");

            // Deliver goods to buyer
            Player buyer = Bukkit.getPlayer(buyOrder.player);
            // The buyer gets the items directly when online; otherwise they are queued as a
            // delivery.
            if (buyer != null) {
                buyer.getInventory().addItem(new ItemStack(material, tradeQty)).values()
                        .forEach(rem -> buyer.getWorld().dropItemNaturally(buyer.getLocation(), rem));
            } else {
                addDelivery(buyOrder.player, material, tradeQty);
            }

            // Refund the price improvement to buyer (escrowed funds only)
            if (tradePrice < buyOrder.limitPriceCents) {
                // Returns escrow left over when the fill is below the bid's limit. With a limit of
                // 100, a fill at 90, 5 items and 20,000 ppm, the escrow was 500 plus 10 and the
                // cost is 450 plus 9, so 51 is refunded.
                long refund = refundForImprovedFill(buyOrder.limitPriceCents, tradePrice, tradeQty, buyTaxPpm);
                if (refund > 0) {
                    economy.deposit(buyOrder.player, refund);
                }
            }

            // Apply fills
            bid.qtyRemaining -= tradeQty;
            // Both sides shrink by the same amount, so at least one of them reaches zero on each
            // pass.
            ask.qtyRemaining -= tradeQty;

            // Each pass records its own fill, so a multi-level match leaves the last price at the
            // final fill.
            setLastTrade(material, tradePrice, tradeQty);

            // Removing exhausted orders lets the next peek reach the next price level, which keeps
            // the loop moving.
            if (bid.qtyRemaining <= 0) removeOrder(bid);
            else updateOrderQty(bid);

            if (ask.qtyRemaining <= 0) removeOrder(ask);
            else updateOrderQty(ask);

            // The maker is notified, with the taker-side order's owner as counterparty.
            notifyOrderFill(maker.player, (makerIsBid ? ask : bid).player, material, tradeQty, maker.qtyRemaining > 0, maker.qtyRemaining, "market_match");
        }
    }

    /**
     * Removes an order from the book, both indexes, the database rows and both tax maps, so
     * nothing about it remains.
     */
    private void removeOrder(Order order) {
        OrderBook b = books.get(order.material);
        if (b != null) b.remove(order.id);

        ordersById.remove(order.id);
        ordersByPlayer.getOrDefault(order.player, new HashSet<>()).remove(order.id);
        deleteOrder(order.id);
        deleteOrderMeta(order.id);
        buyTaxPpmByOrder.remove(order.id);
        sellTaxPpmByOrder.remove(order.id);
    }

    /**
     * Applies one fill to every price view: the last-price map, the recent-trades buffer, the
     * prices table, history when enabled, and the EMA when selected.
     */
    private void setLastTrade(Material mat, long priceCents, int volume) {
        lastTradePrice.put(mat, priceCents);

        // rolling in-memory buffer of recent trades (capped at 200)
        if (volume > 0) {
            recentTrades.addLast(new RecentTrade(mat, priceCents, volume, System.currentTimeMillis()));
            while (recentTrades.size() > 200) recentTrades.removeFirst();
        }
        // Also stamps the current wall time, so the stored last price records when it was set.
        upsertPrice(mat, priceCents);

        if (pricing.historyEnabled()) {
            recordHistory(mat, priceCents, volume);
        }
        if (pricing.smoothingEnabled() && pricing.smoothingType() == PricingSettings.SmoothingType.EMA) {
            updateEma(mat, priceCents);
        }
    }

    /**
     * Adds a zero-volume point at the current mark for each material that has a book, so charts
     * and the EMA keep moving without trades. Materials that never had an order are not sampled.
     */
    private void snapshotPrices() {
        if (!pricing.historyEnabled()) return;
        long now = System.currentTimeMillis();

        for (Map.Entry<Material, OrderBook> entry : books.entrySet()) {
            Material mat = entry.getKey();
            OrderBook b = entry.getValue();
            Long bid = b.bestBid();
            Long ask = b.bestAsk();
            Long last = lastTradePrice.get(mat);

            Long mark = pricing.preferMidWhenAvailable() ? computeMark(bid, ask, last) : last;
            if (mark == null && pricing.preferMidWhenAvailable()) mark = last;
            // Skips materials with no mark, meaning no two-sided book and no last trade.
            if (mark == null) continue;

            recordHistory(mat, mark, 0, now);

            if (pricing.smoothingEnabled() && pricing.smoothingType() == PricingSettings.SmoothingType.EMA) {
                updateEma(mat, mark);
            }
        }
    }

    /**
     * Deletes stored history older than bucket size times retention count. With 60-second buckets
     * and 1440 buckets, that is 86,400,000 ms, one day. The in-memory deques are already capped by
     * count in recordHistory.
     */
    private void pruneHistory() {
        if (!pricing.historyEnabled()) return;
        long keepMillis = (pricing.bucketSeconds() * 1000L) * pricing.retentionBuckets();
        long cutoff = System.currentTimeMillis() - keepMillis;
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM price_history WHERE bucket_ms < ?")) {
            ps.setLong(1, cutoff);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("pruneHistory failed: " + e.getMessage());
        }
    }

    /**
     * Records at the current wall time.
     */
    private void recordHistory(Material mat, long priceCents, int volume) {
        recordHistory(mat, priceCents, volume, System.currentTimeMillis());
    }

    /**
     * Keeps one point per bucket: a same-bucket point in memory is replaced, the deque is trimmed
     * to the retention count, and the database row is upserted.
     */
    private void recordHistory(Material mat, long priceCents, int volume, long nowMillis) {
        long bucketMs = bucketStart(nowMillis);

        Deque<PricePoint> d = historyByMaterial.computeIfAbsent(mat, k -> new ArrayDeque<>());
        // Deduplicate bucket (replace last if same bucket)
        if (!d.isEmpty() && d.getLast().bucketMs() == bucketMs) {
            // Only the newest point can share the current bucket, because points are appended in
            // time order.
            d.removeLast();
        }
        // Appending at the tail keeps the deque oldest first, which recentHistory and sma depend
        // on.
        d.addLast(new PricePoint(bucketMs, priceCents));
        while (d.size() > pricing.retentionBuckets()) d.removeFirst();

        // Persist
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO price_history(material,bucket_ms,price_cents,volume) VALUES(?,?,?,?) " +
                        "ON CONFLICT(material,bucket_ms) DO UPDATE SET price_cents=excluded.price_cents, volume=price_history.volume + excluded.volume"
        )) {
            // In the upsert, the price is overwritten by the latest value while the volume adds to
            // what is stored, so a bucket's volume totals all its fills.
            ps.setString(1, mat.name());
            ps.setLong(2, bucketMs);
            ps.setLong(3, priceCents);
            // A negative volume is stored as zero.
            ps.setInt(4, Math.max(0, volume));
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("recordHistory failed: " + e.getMessage());
        }
    }

    /**
     * Floors a timestamp to its bucket start. With 60-second buckets, 125,500 ms becomes 120,000.
     * A zero or negative bucket size returns the timestamp unchanged, so each point gets its own
     * bucket.
     */
    private long bucketStart(long nowMillis) {
        long bucket = pricing.bucketSeconds() * 1000L;
        if (bucket <= 0) return nowMillis;
        return (nowMillis / bucket) * bucket;
    }

    /**
     * Uses alpha of 2 over window plus 1. With a window of 9, alpha is 0.2, so a previous 100 and
     * a latest 110 give 102. The first value for a material seeds the average.
     */
    private void updateEma(Material mat, long latestPrice) {
        int w = Math.max(1, pricing.emaWindowBuckets());
        double alpha = 2.0 / (w + 1.0);
        Long prev = emaByMaterial.get(mat);
        long next;
        if (prev == null) {
            next = latestPrice;
        } else {
            // Adding 0.5 before the floor rounds half up to whole cents.
            next = (long) Math.floor((alpha * latestPrice) + ((1.0 - alpha) * prev) + 0.5);
        }
        emaByMaterial.put(mat, next);
    }

    /**
     * Averages the newest points, up to the window size, using integer division; for example, 100,
     * 101 and 103 sum to 304, which averages to 101. Returns null when there is no history.
     */
    private Long sma(Material mat, int windowBuckets) {
        int w = Math.max(1, windowBuckets);
        Deque<PricePoint> d = historyByMaterial.get(mat);
        if (d == null || d.isEmpty()) return null;

        int n = Math.min(w, d.size());
        long sum = 0L;
        int count = 0;
        Iterator<PricePoint> it = d.descendingIterator();
        while (it.hasNext() && count < n) {
            sum += it.next().priceCents();
            count++;
        }
        if (count == 0) return null;
        return sum / count;
    }

    /**
     * Returns the floored midpoint when both sides exist, so a bid of 99 and an ask of 102 give
     * 100; otherwise it returns the last trade, which may be null.
     */
    private static Long computeMark(Long bid, Long ask, Long last) {
        if (bid != null && ask != null) return (bid + ask) / 2L;
        return last;
    }

    /**
     * Rounds part-per-million tax up. A base of 333 at 15,000 ppm gives 4,995,000, which rounds up
     * to 5 cents. A zero or negative base or rate gives zero.
     */
    public static long calcTax(long baseCents, int ppm) {
        if (ppm <= 0 || baseCents <= 0) return 0L;
        long num = safeMul(baseCents, ppm);
        // ceil for fees+taxes
        return (num + (PPM_DENOM - 1L)) / PPM_DENOM;
    }

    /**
     * Compares the escrow reserved at the bid's limit with the true cost at the fill price, each
     * total including its own rounded-up tax, and never returns a negative refund.
     */
    private static long refundForImprovedFill(long buyLimitCents, long execPriceCents, int qty, int buyTaxPpm) {
        long maxBase = safeMul(buyLimitCents, qty);
        long execBase = safeMul(execPriceCents, qty);

        long maxTax = calcTax(maxBase, buyTaxPpm);
        long execTax = calcTax(execBase, buyTaxPpm);

        long maxTotal = maxBase + maxTax;
        long execTotal = execBase + execTax;
        return Math.max(0L, maxTotal - execTotal);
    }

    /**
     * Routes collected money to treasury accounting when it is present and enabled. If accounting
     * is disabled or throws, the money is deposited to the treasury account instead, and when that
     * is null too it is not deposited anywhere.
     */
    private void collectToTreasury(long cents) {
        if (cents <= 0) return;

        // Prefer treasury accounting when available.
        try {
            if (treasuryAccounting != null && treasuryAccounting.isEnabled()) {
                treasuryAccounting.creditTreasury(cents, "market/store_collect", "auto");
                return;
            }
        } catch (Exception ignored) {}

        // Fallback: route to virtual treasury balance if configured.
        if (treasury != null) {
            economy.deposit(treasury, cents);
        }
    }

    /**
     * On overflow, returns a quarter of Long.MAX_VALUE rather than throwing, so adding a tax or a
     * second such amount to the result still fits in a long.
     */
    private static long safeMul(long a, long b) {
        try {
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE / 4;
        }
    }

    /* =====================================================================
     * Data structures
     * ===================================================================== */

    public record Quote(Long bestBidCents, Long bestAskCents, Long lastTradeCents, Long markCents, Long smoothedCents, Long smaCents, Long emaCents) {}

    /**
     * One executed fill as kept in the recent-trades buffer, with price in cents per item and a
     * wall-clock time.
     */
    public record RecentTrade(Material material, long priceCents, int qty, long tsMillis) {}

    /**
     * Result of previewTakeOrder, holding the trimmed quantity, gross, both taxes, what the buyer
     * pays and what the seller receives.
     */
    public record TakePreview(
            UUID orderId,
            UUID owner,
            Side side,
            Material material,
            int qty,
            long unitPriceCents,
            long grossCents,
            long buyTaxCents,
            long sellTaxCents,
            long buyerPaysCents,
            long sellerReceivesCents
    ) {}

    /**
     * One queued delivery, returned by claimDeliveries for the caller to hand out.
     */
    public record Delivery(Material material, int qty) {}

    /**
     * One history entry: bucket start time and price in cents per item.
     */
    private record PricePoint(long bucketMs, long priceCents) {}

    /**
     * Holds a material's bids and asks in two priority heaps plus an id index used for removal.
     * Fills change an order's quantity in place, which leaves heap order intact because the
     * comparators use only price and creation time.
     */
    private static final class OrderBook {
        private final PriorityQueue<Order> bids;
        private final PriorityQueue<Order> asks;
        private final Map<UUID, Order> index = new HashMap<>();

        OrderBook() {
            // Bids rank by highest price, then earliest creation, so the head is the best bid with
            // time priority.
            bids = new PriorityQueue<>((a, b) -> {
                int cmp = Long.compare(b.limitPriceCents, a.limitPriceCents); // high first
                if (cmp != 0) return cmp;
                return Long.compare(a.createdAtMillis, b.createdAtMillis); // time priority
            });

            // Asks rank by lowest price, then earliest creation.
            asks = new PriorityQueue<>((a, b) -> {
                int cmp = Long.compare(a.limitPriceCents, b.limitPriceCents); // low first
                if (cmp != 0) return cmp;
                return Long.compare(a.createdAtMillis, b.createdAtMillis);
            });
        }

        /**
         * Adds the order to the index and to the heap for its side.
         */
        void add(Order o) {
            index.put(o.id, o);
            (o.side == Side.BUY ? bids : asks).add(o);
        }

        /**
         * Uses the index to find the order's side; an unknown id does nothing.
         */
        void remove(UUID id) {
            Order o = index.remove(id);
            if (o == null) return;
            (o.side == Side.BUY ? bids : asks).remove(o);
        }

        /**
         * Returns the best order on each side, or null when that side is empty.
         */
        Order peekBestBid() { return bids.peek(); }
        Order peekBestAsk() { return asks.peek(); }

        /**
         * Returns the best bid price, or null when there are no bids.
         */
        Long bestBid() {
            Order o = bids.peek();
            return (o == null) ? null : o.limitPriceCents;
        }

        /**
         * Returns the best ask price, or null when there are no asks.
         */
        Long bestAsk() {
            Order o = asks.peek();
            return (o == null) ? null : o.limitPriceCents;
        }
    }

    /* =====================================================================
     * Persistence
     * ===================================================================== */

    private void loadPrices() {
        // Loads the last price per material; unknown names and non-positive prices are skipped, so
        // they count as no price.
        try (PreparedStatement ps = conn.prepareStatement("SELECT material, last_trade_cents FROM prices");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Material m = Material.matchMaterial(rs.getString(1));
                if (m == null) continue;
                long p = rs.getLong(2);
                if (p > 0) lastTradePrice.put(m, p);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("loadPrices failed: " + e.getMessage());
        }
    }

    /**
     * Inserts or replaces the material's stored last price with the current wall time.
     */
    private void upsertPrice(Material mat, long cents) {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO prices(material,last_trade_cents,last_trade_at) VALUES(?,?,?) " +
                        "ON CONFLICT(material) DO UPDATE SET last_trade_cents=excluded.last_trade_cents, last_trade_at=excluded.last_trade_at"
        )) {
            ps.setString(1, mat.name());
            ps.setLong(2, cents);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("upsertPrice failed: " + e.getMessage());
        }
    }

    /**
     * Loads history rows inside the retention window, ordered by material and then bucket, so each
     * deque fills oldest first, and trims it to the retention count. When EMA smoothing is
     * selected, it rebuilds each material's EMA by folding the loaded prices with the same formula
     * updateEma uses.
     */
    private void loadHistory() {
        // Load the most recent retention window buckets for each material.
        long keepMillis = (pricing.bucketSeconds() * 1000L) * pricing.retentionBuckets();
        long cutoff = System.currentTimeMillis() - keepMillis;

        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT material, bucket_ms, price_cents FROM price_history WHERE bucket_ms >= ? ORDER BY material, bucket_ms ASC")) {
            ps.setLong(1, cutoff);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Material m = Material.matchMaterial(rs.getString(1));
                    if (m == null) continue;
                    long bucket = rs.getLong(2);
                    long price = rs.getLong(3);
                    Deque<PricePoint> d = historyByMaterial.computeIfAbsent(m, k -> new ArrayDeque<>());
                    d.addLast(new PricePoint(bucket, price));
                    while (d.size() > pricing.retentionBuckets()) d.removeFirst();
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("loadHistory failed: " + e.getMessage());
        }

        // If EMA enabled, seed EMA from loaded history.
        if (pricing.smoothingEnabled() && pricing.smoothingType() == PricingSettings.SmoothingType.EMA) {
            // The first loaded point seeds the average, and each later point blends in with the
            // current alpha.
            for (var e : historyByMaterial.entrySet()) {
                Material m = e.getKey();
                Long ema = null;
                for (var pp : e.getValue()) {
                    long p = pp.priceCents();
                    if (ema == null) ema = p;
                    else {
                        int w = Math.max(1, pricing.emaWindowBuckets());
                        double alpha = 2.0 / (w + 1.0);
                        ema = (long) Math.floor((alpha * p) + ((1.0 - alpha) * ema) + 0.5);
                    }
                }
                if (ema != null) emaByMaterial.put(m, ema);
            }
        }
    }

    /**
     * Rebuilds the id index, the per-player sets and the books from stored orders, skipping rows
     * whose material is unknown or AIR.
     */
    private void loadOrders() {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id, player_uuid, side, material, qty_remaining, limit_price_cents, created_at FROM orders");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                UUID id = UUID.fromString(rs.getString(1));
                UUID player = UUID.fromString(rs.getString(2));
                Side side = Side.valueOf(rs.getString(3));
                Material mat = Material.matchMaterial(rs.getString(4));
                if (mat == null || mat == Material.AIR) continue;
                int qty = rs.getInt(5);
                long price = rs.getLong(6);
                long created = rs.getLong(7);

                Order o = new Order(id, player, side, mat, qty, price, created);
                ordersById.put(id, o);
                ordersByPlayer.computeIfAbsent(player, k -> new HashSet<>()).add(id);
                books.computeIfAbsent(mat, k -> new OrderBook()).add(o);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("loadOrders failed: " + e.getMessage());
        }
    }

    /**
     * Restores frozen tax rates, clamping negatives to zero; a meta row whose order was skipped
     * still gets map entries, which are never read.
     */
    private void loadOrderMeta() {
        try (PreparedStatement ps = conn.prepareStatement("SELECT id, buy_tax_ppm, sell_tax_ppm FROM order_meta");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                UUID id = UUID.fromString(rs.getString(1));
                int buy = rs.getInt(2);
                int sell = rs.getInt(3);
                buyTaxPpmByOrder.put(id, Math.max(0, buy));
                sellTaxPpmByOrder.put(id, Math.max(0, sell));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("loadOrderMeta failed: " + e.getMessage());
        }
    }

    /**
     * Persists a newly placed order with its full quantity and creation time; a failure is only
     * logged, so the order still trades in memory.
     */
    private void insertOrder(Order o) {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO orders(id,player_uuid,side,material,qty_remaining,limit_price_cents,created_at) VALUES(?,?,?,?,?,?,?)")) {
            ps.setString(1, o.id.toString());
            ps.setString(2, o.player.toString());
            ps.setString(3, o.side.name());
            ps.setString(4, o.material.name());
            ps.setInt(5, o.qtyRemaining);
            ps.setLong(6, o.limitPriceCents);
            ps.setLong(7, o.createdAtMillis);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("insertOrder failed: " + e.getMessage());
        }
    }

    /**
     * Stores the frozen rates with negatives clamped to zero, replacing both rates if the id
     * already exists.
     */
    private void upsertOrderMeta(UUID id, int buyTaxPpm, int sellTaxPpm) {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO order_meta(id,buy_tax_ppm,sell_tax_ppm) VALUES(?,?,?) " +
                        "ON CONFLICT(id) DO UPDATE SET buy_tax_ppm=excluded.buy_tax_ppm, sell_tax_ppm=excluded.sell_tax_ppm")) {
            ps.setString(1, id.toString());
            ps.setInt(2, Math.max(0, buyTaxPpm));
            ps.setInt(3, Math.max(0, sellTaxPpm));
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("upsertOrderMeta failed: " + e.getMessage());
        }
    }

    /**
     * Rewrites only the remaining quantity after a partial fill.
     */
    private void updateOrderQty(Order o) {
        try (PreparedStatement ps = conn.prepareStatement("UPDATE orders SET qty_remaining = ? WHERE id = ?")) {
            ps.setInt(1, o.qtyRemaining);
            ps.setString(2, o.id.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("updateOrderQty failed: " + e.getMessage());
        }
    }

    /**
     * Deletes the order row after a full fill or a cancel.
     */
    private void deleteOrder(UUID id) {
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM orders WHERE id = ?")) {
            ps.setString(1, id.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("deleteOrder failed: " + e.getMessage());
        }
    }

    /**
     * Deletes the order's tax-rate row; unlike the other helpers, a failure here is not logged.
     */
    private void deleteOrderMeta(UUID id) {
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM order_meta WHERE id = ?")) {
            ps.setString(1, id.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            // ignore
        }
    }

    /* =====================================================================
     * Inventory helpers
     * ===================================================================== */

    private static int removeMaterial(Player player, Material mat, int amount, boolean materialOnly) {
        // Scans inventory slots in order and takes from each matching stack until the amount is
        // met, returning how many were removed. A caller receiving less than it asked for must
        // return those items itself.
        int remaining = amount;
        PlayerInventory inv = player.getInventory();

        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack == null) continue;
            if (stack.getType() != mat) continue;

            // When set, stacks with enchantments, lore or custom model data are skipped, and a
            // stack's meta is read only when it has any.
            if (materialOnly) {
                // Ensure the stack is a "plain" item to preserve uniform market values.
                if (stack.hasItemMeta() && (stack.getItemMeta().hasEnchants() || stack.getItemMeta().hasLore() || stack.getItemMeta().hasCustomModelData())) {
                    continue;
                }
            }

            // Takes at most what the stack holds and what is still needed.
            int take = Math.min(stack.getAmount(), remaining);
            stack.setAmount(stack.getAmount() - take);
            // An emptied stack's slot is cleared instead of left at zero.
            if (stack.getAmount() <= 0) {
                inv.setItem(i, null);
            }
            remaining -= take;
            if (remaining <= 0) break;
        }

        // Returns the count actually removed, which equals amount only when enough plain items
        // were found.
        return amount - remaining;
    }

    /**
     * Closes the connection if it is open and ignores close errors; any later persistence call
     * then fails and is logged by its helper.
     */
    @Override
    public void close() {
        try {
            if (conn != null && !conn.isClosed()) conn.close();
        } catch (SQLException ignored) {}
    }
}
