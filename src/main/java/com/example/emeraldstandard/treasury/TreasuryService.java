/*
 * Holds the treasury's money as the economy balance of a single account and logs each money
 * movement or booked result as a row in a SQLite table. Credits, payouts, mints and burns change
 * that balance through EconomyService and then write a row; the record methods only write rows.
 * The MINT total minus the BURN total is what the outstanding mint cap is checked against. init
 * must run before anything reads or writes the ledger, since those calls use the connection it
 * opens. After a payout or a burn, the balance is compared with the reserve and operators may be
 * notified.
 */
package com.example.emeraldstandard.treasury;

import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.notify.NotificationService;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * The treasury's money is the economy balance of its account; treasury.db keeps the ledger of
 * every movement and every booked income or loss. Public methods are synchronized, since the loan
 * auto-debit calls them off the main thread.
 */
public final class TreasuryService implements AutoCloseable {
    /**
     * ts is the writer's clock in epoch milliseconds.
     */
    public record LedgerRow(long ts, String kind, long amountCents, String source, String ref) { }

    private final Plugin plugin;
    private final EconomyService economy;
    private final UUID account;
    private final boolean enabled;
    private final long reserveCents;
    private final boolean mintingEnabled;
    private final long maxOutstandingCents;
    private final long maxPerDayCents;
    private final boolean allowMintCommand;
    private final boolean allowBurnCommand;
    private NotificationService notifications;
    private Connection conn;

    public TreasuryService(Plugin plugin, EconomyService economy, UUID treasuryAccount, FileConfiguration cfg) {
        this.plugin = plugin;
        this.economy = economy;
        this.account = treasuryAccount;
        // A missing account forces enabled to false, so the methods that check enabled never reach
        // the economy with a null account.
        this.enabled = treasuryAccount != null && cfg.getBoolean("treasury.enabled", false);
        this.reserveCents = dollars(cfg, "treasury.reserve.dollars");
        this.mintingEnabled = cfg.getBoolean("treasury.minting.enabled", false);
        this.maxOutstandingCents = dollars(cfg, "treasury.minting.maxOutstandingDollars");
        this.maxPerDayCents = dollars(cfg, "treasury.minting.maxPerDayDollars");
        this.allowMintCommand = cfg.getBoolean("treasury.admin.allowMintCommand", true);
        this.allowBurnCommand = cfg.getBoolean("treasury.admin.allowBurnCommand", true);
    }

    private static long dollars(FileConfiguration cfg, String path) {
        // Negative config values become 0 and dollars are rounded to cents, so 2.5 gives 250. For
        // the two mint caps, 0 means no cap.
        return Math.max(0L, Math.round(cfg.getDouble(path, 0.0) * 100.0));
    }

    public void setNotifications(NotificationService notifications) {
        this.notifications = notifications;
    }

    public synchronized void init() throws SQLException {
        File f = new File(plugin.getDataFolder(), "treasury.db");
        // Creates the data folder if needed, so SQLite can create the database file inside it.
        f.getParentFile().mkdirs();
        conn = DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath());
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("PRAGMA journal_mode=WAL;");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS treasury_ledger (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "ts INTEGER NOT NULL," +
                    "kind TEXT NOT NULL," +
                    "amount_cents INTEGER NOT NULL," +
                    "source TEXT," +
                    "ref TEXT," +
                    "metadata TEXT" +
                    ");");
            // This index serves both the daily mint sum's "ts >= ?" filter and the ledger
            // listing's ORDER BY ts.
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_treasury_ledger_ts ON treasury_ledger(ts);");
        }
    }

    /** treasury.enabled with an account set; known from construction on. */
    public boolean isEnabled() { return enabled; }

    /** Deposits money the caller has already taken from the payer. */
    public synchronized boolean creditTreasury(long cents, String source, String ref) {
        if (!enabled || cents <= 0) return false;
        economy.deposit(account, cents);
        ledger("CREDIT", cents, source, ref, null);
        return true;
    }

    /** False, with nothing moved, when the balance is short. */
    public synchronized boolean payFromTreasury(UUID to, long cents, String source, String ref) {
        // The withdraw doubles as the balance check: if it fails, the payee gets nothing and no
        // row is written. The row's metadata records the payee's UUID.
        if (!enabled || cents <= 0 || !economy.withdraw(account, cents)) return false;
        economy.deposit(to, cents);
        ledger("PAYOUT", cents, source, ref, "to=" + to);
        // Only calls that take money out of the treasury (this one and adminBurn) compare the
        // balance with the reserve.
        checkReserve();
        return true;
    }

    public synchronized boolean mintToTreasury(long cents, String reason) {
        // Callers that only need success get true when mint returns no error message.
        return mint(cents, reason) == null;
    }

    /** The mint subcommand: allowed only with treasury.admin.allowMintCommand. */
    public synchronized String adminMint(long cents, String actor) {
        if (!allowMintCommand) return "Minting by command is not allowed.";
        return mint(cents, "admin mint by " + actor);
    }

    /** The burn subcommand: destroys treasury money, which first pays back minted money. */
    public synchronized String adminBurn(long cents, String actor) {
        // The command switch is checked before enabled, so a disallowed burn reports that first.
        if (!allowBurnCommand) return "Burning by command is not allowed.";
        if (!enabled) return "Treasury is not enabled.";
        if (cents <= 0) return "Amount must be > 0.";
        if (!economy.withdraw(account, cents)) return "Treasury balance is too low.";
        // The BURN row lowers mintedOutstandingCents by the same amount. For example, 500 minted
        // and then 200 burned leaves 300 outstanding.
        ledger("BURN", cents, "admin burn by " + actor, null, null);
        checkReserve();
        return null;
    }

    /**
     * This is called only from synchronized methods, so it always runs under the instance lock.
     */
    private String mint(long cents, String reason) {
        if (!enabled) return "Treasury is not enabled.";
        if (!mintingEnabled) return "Minting is disabled.";
        if (cents <= 0) return "Amount must be > 0.";
        // With a cap of 100000 cents and 90000 outstanding, minting 15000 gives 105000, which is
        // refused. Reaching the cap exactly is allowed.
        if (maxOutstandingCents > 0 && mintedOutstandingCents() + cents > maxOutstandingCents)
            return "That would pass the outstanding mint cap of " + money(maxOutstandingCents) + ".";
        if (maxPerDayCents > 0) {
            // Today starts at local midnight in the system default zone. Only MINT rows count
            // here, so burning does not free up daily allowance.
            long today = sum("SELECT COALESCE(SUM(amount_cents),0) FROM treasury_ledger WHERE kind = ? AND ts >= ?", "MINT",
                    LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
            if (today + cents > maxPerDayCents) return "That would pass the daily mint cap of " + money(maxPerDayCents) + ".";
        }
        economy.deposit(account, cents);
        ledger("MINT", cents, reason, null, null);
        return null;
    }

    public synchronized long balanceCents() {
        // Without an account the result is 0 and the economy is not queried.
        return account == null ? 0L : economy.getBalanceCents(account);
    }

    public long reserveCents() { return reserveCents; }

    /** The balance above the reserve, never below zero. */
    public synchronized long spendableLiquidityCents() {
        // For example, a balance of 30000 with a reserve of 50000 gives 0, not -20000.
        return Math.max(0L, balanceCents() - reserveCents);
    }

    /** Minted money not yet burned, never below zero. */
    public synchronized long mintedOutstandingCents() {
        // The CASE adds MINT amounts and subtracts BURN amounts. MINT 500, BURN 200 and BURN 400
        // sum to -100, which is clamped to 0.
        return Math.max(0L, sum("SELECT COALESCE(SUM(CASE WHEN kind = ? THEN amount_cents ELSE -amount_cents END),0) " +
                "FROM treasury_ledger WHERE kind IN (?, ?)", "MINT", "MINT", "BURN"));
    }

    /** Newest first; the limit is kept within 1..100. */
    public synchronized List<LedgerRow> ledger(int limit) {
        List<LedgerRow> out = new ArrayList<>();
        // id DESC orders rows written in the same millisecond so the later insert comes first.
        try (PreparedStatement ps = conn.prepareStatement("SELECT ts,kind,amount_cents,source,ref FROM treasury_ledger ORDER BY ts DESC, id DESC LIMIT ?")) {
            ps.setInt(1, Math.max(1, Math.min(100, limit)));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(new LedgerRow(rs.getLong(1), rs.getString(2), rs.getLong(3), rs.getString(4), rs.getString(5)));
            }
        } catch (SQLException e) {
            // On a read failure, the rows collected so far are returned, which may be none.
            plugin.getLogger().warning("treasury ledger read failed: " + e.getMessage());
        }
        return out;
    }

    /**
     * This and the record methods below write ledger rows only; no balance changes.
     */
    public synchronized void recordLoanPrincipalOutflow(long cents, String loanId) { ledger("LOAN_PRINCIPAL_OUT", cents, "loan", loanId, null); }

    public synchronized void recordLoanInterestIncome(long cents, String loanId) { ledger("LOAN_INTEREST_INCOME", cents, "loan", loanId, null); }

    public synchronized void recordLateFeeIncome(long cents, String loanId) { ledger("LATE_FEE_INCOME", cents, "loan", loanId, null); }

    public synchronized void recordDefaultLoss(long cents, String loanId) { ledger("DEFAULT_LOSS", cents, "loan", loanId, null); }

    public synchronized void recordFeeIncome(long cents, String ref) { ledger("FEE_INCOME", cents, "market", ref, null); }

    public synchronized void recordTaxIncome(long cents, String ref) { ledger("TAX_INCOME", cents, "market", ref, null); }

    private void checkReserve() {
        long bal = balanceCents();
        // Nothing is sent while the balance meets the reserve, or before setNotifications has
        // supplied a service.
        if (bal >= reserveCents || notifications == null) return;
        notifications.opsOnceEvery("treasuryReserveBreach", "reserve",
                "[ES] Treasury balance " + money(bal) + " is below its reserve of " + money(reserveCents) + ".",
                notifications.cooldownSeconds("treasuryReserveBreach", 300));
    }

    private void ledger(String kind, long cents, String source, String ref, String metadata) {
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO treasury_ledger(ts,kind,amount_cents,source,ref,metadata) VALUES(?,?,?,?,?,?)")) {
            // The timestamp is taken at write time, so ts order follows insertion order unless the
            // clock steps back.
            ps.setLong(1, System.currentTimeMillis());
            ps.setString(2, kind);
            ps.setLong(3, cents);
            ps.setString(4, source);
            ps.setString(5, ref);
            ps.setString(6, metadata);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("treasury ledger write failed: " + e.getMessage());
        }
    }

    private long sum(String sql, Object... params) {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // JDBC parameter indexes start at 1.
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                // The aggregate queries here return one row, and their COALESCE makes that row 0
                // when nothing matches.
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("treasury ledger read failed: " + e.getMessage());
            return 0L;
        }
    }

    static String money(long cents) {
        // Locale.ROOT keeps "." as the decimal point, and no thousands separator is added, so
        // 123456 gives "$1234.56".
        return String.format(Locale.ROOT, "$%.2f", cents / 100.0);
    }

    @Override
    public synchronized void close() {
        try {
            // Checking isClosed makes a second close do nothing.
            if (conn != null && !conn.isClosed()) conn.close();
        } catch (SQLException ignored) {}
    }
}
