package com.example.emeraldstandard.economy;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Balances in cents for any account: players, company bank accounts and the treasury. Kept in
 * economy.db. Public methods are synchronized, since the loan auto-debit and the interest sweep
 * call them off the main thread.
 */
public final class EconomyService implements AutoCloseable {
    private final Plugin plugin;
    private final MoneyItem moneyItem;
    private final long emeraldPriceCents;
    private final InterestSettings interest;
    private DynamicEmeraldRateService rateProvider;
    private Connection conn;

    public EconomyService(Plugin plugin, MoneyItem moneyItem, long emeraldPriceCents, InterestSettings interest) {
        this.plugin = plugin;
        this.moneyItem = moneyItem;
        this.emeraldPriceCents = emeraldPriceCents;
        this.interest = interest;
    }

    public synchronized void init() throws SQLException {
        File dbFile = new File(plugin.getDataFolder(), "economy.db");
        dbFile.getParentFile().mkdirs();
        conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
        try (Statement st = conn.createStatement()) {
            st.executeUpdate("PRAGMA journal_mode=WAL;");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS accounts (" +
                    "uuid TEXT PRIMARY KEY," +
                    "balance_cents INTEGER NOT NULL DEFAULT 0," +
                    "last_interest_at INTEGER NOT NULL DEFAULT 0" +
                    ");");
        }
    }

    public synchronized void setEmeraldRateProvider(DynamicEmeraldRateService provider) {
        this.rateProvider = provider;
    }

    /**
     * What one emerald converts to: the attached rate provider's current rate when it has one,
     * else the fixed price.
     */
    public synchronized long emeraldPriceCents() {
        if (rateProvider != null) {
            long rate = rateProvider.currentRateCents();
            if (rate > 0) return rate;
        }
        return emeraldPriceCents;
    }

    public synchronized void ensure(UUID account) {
        try (PreparedStatement ps = conn.prepareStatement("INSERT OR IGNORE INTO accounts(uuid, balance_cents, last_interest_at) VALUES(?,0,0)")) {
            ps.setString(1, account.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("ensure failed: " + e.getMessage());
        }
    }

    public synchronized long getBalanceCents(UUID account) {
        try (PreparedStatement ps = conn.prepareStatement("SELECT balance_cents FROM accounts WHERE uuid = ?")) {
            ps.setString(1, account.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("getBalanceCents failed: " + e.getMessage());
            return 0L;
        }
    }

    /** Creates a missing account; zero and negative amounts change nothing. */
    public synchronized void deposit(UUID account, long cents) {
        if (account == null || cents <= 0) return;
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO accounts(uuid, balance_cents, last_interest_at) VALUES(?,?,0) " +
                "ON CONFLICT(uuid) DO UPDATE SET balance_cents = accounts.balance_cents + excluded.balance_cents")) {
            ps.setString(1, account.toString());
            ps.setLong(2, cents);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("deposit failed: " + e.getMessage());
        }
    }

    /** Checks and debits in one statement; false, with nothing changed, when funds are short. */
    public synchronized boolean withdraw(UUID account, long cents) {
        if (account == null || cents < 0) return false;
        if (cents == 0) return true;
        try (PreparedStatement ps = conn.prepareStatement("UPDATE accounts SET balance_cents = balance_cents - ? WHERE uuid = ? AND balance_cents >= ?")) {
            ps.setLong(1, cents);
            ps.setString(2, account.toString());
            ps.setLong(3, cents);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            plugin.getLogger().warning("withdraw failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Compounds the yearly rate once for each whole period since the account's last accrual, on
     * the part of the balance up to the maximum, when the balance is at least the minimum. The
     * first call for an account only stamps the time; periods that pay nothing still count as
     * accrued, and the part of a period not yet over carries on to the next call.
     */
    public synchronized void applyInterest(UUID account) {
        if (!interest.enabled()) return;
        long now = System.currentTimeMillis();
        long periodMs = Math.max(1L, interest.compoundPeriodSeconds()) * 1000L;
        long balance = 0;
        long last = 0;
        try (PreparedStatement ps = conn.prepareStatement("SELECT balance_cents, last_interest_at FROM accounts WHERE uuid = ?")) {
            ps.setString(1, account.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    balance = rs.getLong(1);
                    last = rs.getLong(2);
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("applyInterest failed: " + e.getMessage());
            return;
        }
        long periods = last <= 0 ? 0 : (now - last) / periodMs;
        if (last > 0 && periods <= 0) return;
        long gain = 0;
        if (periods > 0 && balance > 0 && balance >= interest.minBalanceCents()) {
            double rate = Math.pow(1 + interest.apyPercent() / 100.0, periodMs / 1000.0 / 31_536_000.0) - 1;
            long cap = interest.maxBalanceCents();
            double b = balance;
            if (cap < 0) {
                b = balance * Math.pow(1 + rate, periods);
            } else {
                long i = 0;
                for (; i < periods && b < cap; i++) b += b * rate;
                b += cap * rate * (periods - i);
            }
            gain = (long) Math.floor(b - balance);
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO accounts(uuid, balance_cents, last_interest_at) VALUES(?,?,?) " +
                "ON CONFLICT(uuid) DO UPDATE SET balance_cents = accounts.balance_cents + excluded.balance_cents, last_interest_at = excluded.last_interest_at")) {
            ps.setString(1, account.toString());
            ps.setLong(2, gain);
            ps.setLong(3, last <= 0 ? now : last + periods * periodMs);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("applyInterest failed: " + e.getMessage());
        }
    }

    /**
     * Turns emeralds from the player's inventory into balance at the current rate; a negative
     * count takes every emerald.
     */
    public synchronized String depositEmeralds(Player p, int count) {
        int have = moneyItem.count(p);
        if (have <= 0) return "You have no emeralds to deposit.";
        if (count > have) return "You have only " + have + " emeralds.";
        int taken = moneyItem.take(p, count < 0 ? have : count);
        deposit(p.getUniqueId(), taken * emeraldPriceCents());
        return null;
    }

    /** Turns balance into emeralds at the current rate; nothing moves when the balance is short. */
    public synchronized String withdrawEmeralds(Player p, int count) {
        long cost = count * emeraldPriceCents();
        if (!withdraw(p.getUniqueId(), cost)) {
            return String.format(Locale.ROOT, "Not enough balance for %d emerald(s): $%.2f.", count, cost / 100.0);
        }
        moneyItem.give(p, count);
        return null;
    }

    @Override
    public synchronized void close() {
        try {
            if (conn != null && !conn.isClosed()) conn.close();
        } catch (SQLException ignored) {}
    }
}
