/*
 * Keeps player listings in the SQLite table store_listings. init must run before any other method
 * because every query uses the connection it opens. list charges a listing fee, then moves the
 * held stack into a row. buy deletes the row, moves the price from buyer to seller and sends both
 * taxes to the treasury. cancel and returnExpired delete rows and give the items back. Money or
 * items move only after delete reports a removed row, so of two actions on one listing only one
 * goes on. Credit, credit policy, anti-abuse and treasury accounting are optional setters and stay
 * null until set. Methods that can fail return a message, and null means success.
 */
package com.example.emeraldstandard.store;

import com.example.emeraldstandard.abuse.AntiAbuseService;
import com.example.emeraldstandard.credit.CreditPolicyService;
import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.fees.FeePolicy;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.treasury.TreasuryService;
import com.example.emeraldstandard.util.ItemStackSerde;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Player listings of whole item stacks at a price, in store.db. A listing past its age stays in
 * the table, hidden from buyers, until its seller next opens the store and gets it back.
 */
public final class StoreService implements AutoCloseable {
    /**
     * When blockIllegalItems is on, list refuses these materials and any spawn egg.
     */
    private static final Set<Material> UNOBTAINABLE = EnumSet.of(Material.BEDROCK, Material.BARRIER,
            Material.COMMAND_BLOCK, Material.CHAIN_COMMAND_BLOCK, Material.REPEATING_COMMAND_BLOCK,
            Material.STRUCTURE_BLOCK, Material.STRUCTURE_VOID, Material.JIGSAW, Material.SPAWNER,
            Material.END_PORTAL_FRAME, Material.LIGHT, Material.DEBUG_STICK, Material.KNOWLEDGE_BOOK);

    /**
     * priceCents is for the whole stack. returnExpired builds listings with price 0, since it
     * needs only the id and the item.
     */
    public record Listing(long id, UUID seller, ItemStack item, long priceCents) { }

    private final Plugin plugin;
    private final EconomyService economy;
    private final FeePolicy feePolicy;
    private final UUID treasury;
    private final boolean enabled;
    private final int maxListingsPerPlayer;
    private final boolean blockIllegalItems;
    /**
     * Set in init from config, not in the constructor; it stays 0 (no expiry) until init runs.
     */
    private long expiryMillis;
    /**
     * Opened by init; every other method assumes it is open.
     */
    private Connection conn;

    /**
     * The optional collaborators below stay null until their setters run, and every use checks for
     * null first.
     */
    private CreditService credit;
    private CreditPolicyService creditPolicy;
    private AntiAbuseService antiAbuse;
    private TreasuryService treasuryAccounting;

    public StoreService(Plugin plugin, EconomyService economy, FeePolicy feePolicy, UUID treasury, boolean enabled,
                        int maxListingsPerPlayer, boolean blockIllegalItems) {
        this.plugin = plugin;
        this.economy = economy;
        this.feePolicy = feePolicy;
        this.treasury = treasury;
        this.enabled = enabled;
        this.maxListingsPerPlayer = maxListingsPerPlayer;
        this.blockIllegalItems = blockIllegalItems;
    }

    public void setCreditService(CreditService credit) { this.credit = credit; }

    public void setCreditPolicy(CreditPolicyService creditPolicy) { this.creditPolicy = creditPolicy; }

    public void setAntiAbuse(AntiAbuseService antiAbuse) { this.antiAbuse = antiAbuse; }

    public void setTreasuryAccounting(TreasuryService treasuryAccounting) { this.treasuryAccounting = treasuryAccounting; }

    public void init() throws SQLException {
        // Fractions of a day are allowed; 0 or less means listings never expire.
        expiryMillis = (long) (plugin.getConfig().getDouble("store.listingExpiryDays", 0) * 86_400_000L);
        File dbFile = new File(plugin.getDataFolder(), "store.db");
        // Creates the plugin's data folder on first run, so the SQLite file can be made.
        dbFile.getParentFile().mkdirs();
        conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
        try (Statement st = conn.createStatement()) {
            // SQLite's write-ahead log.
            st.executeUpdate("PRAGMA journal_mode=WAL;");
            // AUTOINCREMENT never reuses ids, so a newer listing always has a larger id; listings
            // relies on this to sort newest first by id.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS store_listings (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "seller_uuid TEXT NOT NULL," +
                    "item BLOB NOT NULL," +
                    "price_cents INTEGER NOT NULL," +
                    "created_at INTEGER NOT NULL" +
                    ");");
        }
    }

    public boolean isEnabled() { return enabled; }

    /** Open listings of every seller. */
    public int listingCount() {
        // Every row is read and its item deserialized just to count them; unreadable items are
        // left out of the count.
        return listings(null).size();
    }

    /** Open listings, newest first; only the seller's when seller is not null. */
    public List<Listing> listings(UUID seller) {
        List<Listing> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT id, seller_uuid, item, price_cents FROM store_listings " +
                "WHERE created_at > ? AND (? IS NULL OR seller_uuid = ?) ORDER BY id DESC")) {
            // Only rows created after the cutoff are open. With no expiry the cutoff is
            // Long.MIN_VALUE, so every row passes.
            ps.setLong(1, cutoff());
            ps.setString(2, seller == null ? null : seller.toString());
            ps.setString(3, seller == null ? null : seller.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Rows whose item cannot be deserialized are skipped, so buyers never see them
                    // and they do not count toward a seller's limit.
                    ItemStack item = ItemStackSerde.deserialize(rs.getBytes(3));
                    if (item != null) out.add(new Listing(rs.getLong(1), UUID.fromString(rs.getString(2)), item, rs.getLong(4)));
                }
            }
        } catch (SQLException e) {
            // On an SQL error the caller gets whatever rows were read before it, possibly none.
            plugin.getLogger().warning("store listings failed: " + e.getMessage());
        }
        return out;
    }

    /** Lists the stack in the player's main hand; the listing fee is charged first. */
    public String list(Player player, long priceCents) {
        if (!enabled) return "The store is disabled.";
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || item.getType().isAir()) return "Hold the item to sell in your main hand.";
        if (priceCents <= 0) return "The price must be above $0.00.";
        // Stacks larger than their material's maximum are refused along with the listed materials.
        if (blockIllegalItems && (item.getAmount() > item.getMaxStackSize() || UNOBTAINABLE.contains(item.getType())
                || item.getType().name().endsWith("_SPAWN_EGG"))) {
            return "That item cannot be sold in the store.";
        }
        UUID id = player.getUniqueId();
        int limit = maxListingsPerPlayer;
        try {
            // The credit policy may raise or lower the configured limit; if it throws, the
            // configured limit stays.
            if (creditPolicy != null && creditPolicy.isEnabled()) limit = creditPolicy.maxStoreListings(id, limit);
        } catch (Exception ignored) {}
        // Only open listings count, so expired rows not yet returned do not use up the limit. With
        // a limit of 5 and 5 open listings, a sixth is refused.
        if (listings(id).size() >= limit) return "You have reached your limit of " + limit + " listings.";

        FeePolicy.Fees fees = feePolicy.feesFor(item.getType());
        try {
            // Fees start from the material's fee policy and may then be adjusted by the credit
            // policy for this player. If the adjustment throws, the base fees stay.
            if (creditPolicy != null && creditPolicy.isEnabled()) fees = creditPolicy.applyForOrderPlacer(id, item.getType(), fees, false, true);
        } catch (Exception ignored) {}
        long fee = fees.listingFeeCents();
        // The fee is taken before anything is written; a failed withdrawal leaves both the balance
        // and the hand unchanged.
        if (fee > 0 && !economy.withdraw(id, fee)) return "Not enough balance for the listing fee (" + money(fee) + ").";
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO store_listings(seller_uuid, item, price_cents, created_at) VALUES(?,?,?,?)")) {
            ps.setString(1, id.toString());
            // The whole stack, amount included, is stored in the row.
            ps.setBytes(2, ItemStackSerde.serialize(item));
            ps.setLong(3, priceCents);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("store list failed: " + e.getMessage());
            // The fee is refunded on a failed insert. The item is still in hand, because the hand
            // is only cleared after the insert succeeds.
            economy.deposit(id, fee);
            return "The listing could not be saved.";
        }
        // The hand is cleared only once the row exists, so the item is never lost without a
        // listing.
        player.getInventory().setItemInMainHand(null);
        if (fee > 0) {
            // The fee reaches the treasury only after the listing has been saved.
            collectToTreasury(fee);
            try { if (treasuryAccounting != null) treasuryAccounting.recordFeeIncome(fee, "store_listing"); } catch (Exception ignored) {}
        }
        return null;
    }

    /** The buyer pays the price plus buy tax; the seller gets the price less sell tax. */
    public String buy(Player buyer, long listingId) {
        if (!enabled) return "The store is disabled.";
        // find returns null for a missing row or an item that cannot be read.
        Listing l = find(listingId);
        if (l == null) return "That listing is no longer available.";
        UUID id = buyer.getUniqueId();
        if (l.seller().equals(id)) return "You cannot buy your own listing; cancel it under My listings.";
        Material mat = l.item().getType();
        FeePolicy.Fees buyerFees = feePolicy.feesFor(mat);
        // Seller fees start from the same base fees, then the credit policy adjusts each side for
        // its own player.
        FeePolicy.Fees sellerFees = buyerFees;
        try {
            if (creditPolicy != null && creditPolicy.isEnabled()) {
                buyerFees = creditPolicy.applyForBuyer(id, mat, buyerFees);
                sellerFees = creditPolicy.applyForSeller(l.seller(), mat, sellerFees);
            }
        } catch (Exception ignored) {}
        long price = l.priceCents();
        // The per-item price for the anti-abuse check: 640 cents for a stack of 64 gives 10. The
        // max guards against an amount of 0.
        long unit = price / Math.max(1, l.item().getAmount());
        if (antiAbuse != null && antiAbuse.isEnabled()) {
            try {
                // A non-null answer blocks the trade before any money moves.
                String block = antiAbuse.preTradeCheck(id, l.seller(), mat, price, unit, null, "store_buy");
                if (block != null) return block;
            } catch (Exception ignored) {}
        }
        // Both taxes are computed by MarketService.calcTax on the full stack price, each with its
        // own side's rate.
        long buyTax = MarketService.calcTax(price, buyerFees.buyTaxPpm());
        long sellTax = MarketService.calcTax(price, sellerFees.sellTaxPpm());
        // The buyer pays on top of the price: a price of 1000 with a buy tax of 20 costs 1020.
        long cost = price + buyTax;
        if (!economy.withdraw(id, cost)) return "Not enough balance (" + money(cost) + " needed).";
        // The delete comes after the withdrawal. If another buy or cancel already removed the row,
        // the buyer gets the full cost back and nothing else happens.
        if (!delete(listingId)) {
            economy.deposit(id, cost);
            return "That listing is no longer available.";
        }
        // The seller gets the price less sell tax, never below zero: 1000 − 30 = 970.
        economy.deposit(l.seller(), Math.max(0L, price - sellTax));
        if (buyTax + sellTax > 0) {
            // Both taxes reach the treasury as one sum.
            collectToTreasury(buyTax + sellTax);
            try { if (treasuryAccounting != null) treasuryAccounting.recordTaxIncome(buyTax + sellTax, "store_trade_tax"); } catch (Exception ignored) {}
        }
        // The item is handed over last, once all money has moved.
        give(buyer, l.item());
        if (credit != null) {
            // The trade is recorded once from each side's point of view.
            try { credit.recordTrade(id, l.seller(), price, "store_buy"); } catch (Exception ignored) {}
            try { credit.recordTrade(l.seller(), id, price, "store_buy"); } catch (Exception ignored) {}
        }
        if (antiAbuse != null && antiAbuse.isEnabled()) {
            try { antiAbuse.noteExecutedTrade(id, l.seller(), mat, price, unit, "store_buy"); } catch (Exception ignored) {}
        }
        return null;
    }

    /** The seller takes an own listing back, with the penalty and note a market cancel has. */
    public String cancel(Player seller, long listingId) {
        if (!enabled) return "The store is disabled.";
        Listing l = find(listingId);
        // A missing listing and someone else's listing get the same message.
        if (l == null || !l.seller().equals(seller.getUniqueId())) return "That listing is no longer yours to cancel.";
        // Only a successful delete returns the item, so a listing bought at the same moment cannot
        // also be cancelled.
        if (!delete(listingId)) return "That listing is no longer available.";
        give(seller, l.item());
        if (credit != null) {
            // The penalty and the anti-abuse note both use the listing's price.
            try { credit.recordCancellationPenalty(seller.getUniqueId(), "store_cancel", l.priceCents()); } catch (Exception ignored) {}
        }
        if (antiAbuse != null && antiAbuse.isEnabled()) {
            try { antiAbuse.noteCancel(seller.getUniqueId(), "store_cancel", l.priceCents()); } catch (Exception ignored) {}
        }
        return null;
    }

    /** Hands the seller the items of their expired listings; returns how many. */
    public int returnExpired(Player seller) {
        // With no expiry set, nothing ever expires and nothing is returned.
        if (!enabled || expiryMillis <= 0) return 0;
        List<Listing> due = new ArrayList<>();
        // created_at <= cutoff is the exact opposite of the filter in listings, so each row is
        // either open or due for return.
        try (PreparedStatement ps = conn.prepareStatement("SELECT id, item FROM store_listings WHERE seller_uuid = ? AND created_at <= ?")) {
            ps.setString(1, seller.getUniqueId().toString());
            ps.setLong(2, cutoff());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) due.add(new Listing(rs.getLong(1), seller.getUniqueId(), ItemStackSerde.deserialize(rs.getBytes(2)), 0));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("store expiry failed: " + e.getMessage());
        }
        int n = 0;
        for (Listing l : due) {
            // Rows whose item cannot be read stay in the table. Each of the other rows is deleted
            // before its item is given, so each item is returned at most once.
            if (l.item() != null && delete(l.id())) {
                give(seller, l.item());
                n++;
            }
        }
        return n;
    }

    /** Any listing by id, expired or not; null when gone. */
    private Listing find(long id) {
        try (PreparedStatement ps = conn.prepareStatement("SELECT seller_uuid, item, price_cents, created_at FROM store_listings WHERE id = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                ItemStack item = ItemStackSerde.deserialize(rs.getBytes(2));
                return item == null ? null : new Listing(id, UUID.fromString(rs.getString(1)), item, rs.getLong(3));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("store find failed: " + e.getMessage());
            return null;
        }
    }

    private boolean delete(long id) {
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM store_listings WHERE id = ?")) {
            ps.setLong(1, id);
            // True only when a row was removed, so a second delete of the same id returns false.
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            plugin.getLogger().warning("store delete failed: " + e.getMessage());
            return false;
        }
    }

    /** Listings created at or before this time have expired. */
    private long cutoff() {
        // Long.MIN_VALUE makes "created_at > cutoff" true for every row.
        return expiryMillis > 0 ? System.currentTimeMillis() - expiryMillis : Long.MIN_VALUE;
    }

    private static void give(Player p, ItemStack item) {
        // addItem returns what did not fit, and that remainder is dropped at the player's feet, so
        // nothing is lost when the inventory is full.
        p.getInventory().addItem(item).values().forEach(rem -> p.getWorld().dropItemNaturally(p.getLocation(), rem));
    }

    /** As the market does: the accounting hook when enabled, else the treasury account. */
    private void collectToTreasury(long cents) {
        try {
            // When accounting is enabled it takes the money. If it is not enabled, or if it
            // throws, the money is deposited to the treasury account when one is configured.
            if (treasuryAccounting != null && treasuryAccounting.isEnabled()) {
                treasuryAccounting.creditTreasury(cents, "market/store_collect", "auto");
                return;
            }
        } catch (Exception ignored) {}
        if (treasury != null) economy.deposit(treasury, cents);
    }

    static String money(long cents) {
        // Locale.ROOT fixes the decimal point: 1235 cents gives "$12.35".
        return String.format(Locale.ROOT, "$%.2f", cents / 100.0);
    }

    @Override
    public void close() {
        // Safe to call before init, when no connection was opened.
        try {
            if (conn != null && !conn.isClosed()) conn.close();
        } catch (SQLException ignored) {}
    }
}
