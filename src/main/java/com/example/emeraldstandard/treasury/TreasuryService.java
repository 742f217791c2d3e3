package com.example.emeraldstandard.treasury;

import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.notify.NotificationService;

import java.sql.SQLException;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/** SKELETON (issue 5): the treasury's money is the economy balance of its account; treasury.db keeps the ledger. */
public final class TreasuryService implements AutoCloseable {
    public TreasuryService(Plugin plugin, EconomyService economy, UUID treasuryAccount, FileConfiguration cfg) { }

    public void setNotifications(NotificationService notifications) { }

    public void init() throws SQLException { }

    public boolean isEnabled() { return false; }

    public synchronized boolean creditTreasury(long cents, String source, String ref) { return false; }

    public synchronized boolean payFromTreasury(UUID to, long cents, String source, String ref) { return false; }

    public synchronized boolean mintToTreasury(long cents, String reason) { return false; }

    public synchronized long balanceCents() { return 0L; }

    public synchronized long spendableLiquidityCents() { return 0L; }

    public synchronized void recordLoanPrincipalOutflow(long cents, String loanId) { }

    public synchronized void recordLoanInterestIncome(long cents, String loanId) { }

    public synchronized void recordLateFeeIncome(long cents, String loanId) { }

    public synchronized void recordDefaultLoss(long cents, String loanId) { }

    public synchronized void recordFeeIncome(long cents, String ref) { }

    public synchronized void recordTaxIncome(long cents, String ref) { }

    @Override
    public void close() { }
}
