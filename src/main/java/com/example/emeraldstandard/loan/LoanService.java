/*
 * Issues, tracks and collects loans backed by a server treasury, and stores every loan, payment
 * line, denial and owner record in a local SQLite file. The player and company application methods
 * check limits and collateral, then pass to issueCommon or issueCompanyCommon, which price the
 * loan from the credit score, pay the principal out of the treasury and insert the row. The
 * repayment paths (manual, the timed auto-debit, admin and company) lower remaining_cents, move
 * the installment schedule forward and book any interest portion with the treasury. init must run
 * before any database work because it opens conn; startTasks then schedules processDueLoans, which
 * marks unpaid loans LATE or DEFAULTED. Most public methods synchronize on the service, so the
 * async timer and command callers do not interleave their read-modify-write steps on a loan row.
 */
package com.example.emeraldstandard.loan;

import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.market.gui.Category;
import com.example.emeraldstandard.notify.NotificationService;
import com.example.emeraldstandard.treasury.TreasuryService;
import com.example.emeraldstandard.util.ItemStackSerde;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Holds configuration read once in the constructor and one JDBC connection. Several collaborators
 * may be null: treasury, credit and notifications are null-checked before use. economy and market
 * are used directly.
 */
public final class LoanService implements AutoCloseable {

  private final Plugin plugin;
  private final EconomyService economy;
  private final MarketService market;
  private final CreditService credit;
  private final TreasuryService treasury;

  /**
   * True only when a treasury exists, the treasury reports itself enabled and the config flag is
   * on. When false, init returns early and conn stays null.
   */
  private final boolean enabled;

  /**
   * Upper bound on (outstanding OPEN/LATE principal + new principal) / spendable treasury
   * liquidity. For example, a cap of 2.0 with 10,000 cents of liquidity allows up to 20,000 cents
   * of open principal.
   */
  private final double debtToLiquidityCap;
  /**
   * Both concurrency caps count only OPEN and LATE rows and are at least 1. The per-player cap is
   * also applied to company bank accounts.
   */
  private final int maxConcurrentLoans;
  private final int maxConcurrentPerPlayer;

  /**
   * Unsecured limits in cents. The max is never below the min, and the headroom factor scales how
   * fast the limit grows with each credit-score point above the minimum score.
   */
  private final int unsecuredMinScore;
  private final long unsecuredMinCents;
  private final long unsecuredMaxCents;
  private final double unsecuredHeadroomFactor;

  /**
   * APY bounds are in percent and are later converted to parts per million by multiplying by
   * 10,000, so 12% becomes 120,000 ppm.
   */
  private final double baseApyPercent;
  private final double minApyPercent;
  private final double maxApyPercent;
  private final int minTermDays;
  private final int maxTermDays;
  private final int graceDays;
  private final boolean autoDebitEnabled;
  private final boolean allowPartialPayments;
  /**
   * Seconds between auto-debit passes, never below 10. startTasks converts this to server ticks.
   */
  private final int autoDebitEverySeconds;
  /**
   * Stored on each loan as ppm at issue time. It is only used to size the late-fee income booked
   * when a loan defaults, and it is never added to the balance.
   */
  private final double lateFeePercent;

  /**
   * Fallback loan-to-value ratio, clamped to [0,1], used when no material or category ratio
   * matches.
   */
  private final double defaultCollateralRatio;

  // Collections tooling (avoid default)
  private final boolean paymentPlansEnabled;
  /**
   * Collections settings. The plan term cap is raised to at least maxTermDays, and the refinance
   * cap to at least the plan cap, so each step allows terms at least as long as the one before it.
   */
  private final int paymentPlanMaxTermDays;
  private final double paymentPlanFeePercent;
  private final int paymentPlanScoreHit;
  private final long paymentPlanMinInstallmentCents;

  private final boolean refinanceEnabled;
  private final int refinanceMaxTermDays;
  private final double refinanceFeePercent;
  private final int refinanceScoreHit;

  /**
   * Keyed by upper-cased config key so lookups by Material.name() and Category.name() match.
   * Values are clamped to [0,1].
   */
  private final Map<String, Double> matRatios = new HashMap<>();
  private final Map<String, Double> catRatios = new HashMap<>();

  /**
   * Null until init opens the database. Several read methods check for null and return empty
   * results; the issuing paths use it directly.
   */
  private Connection conn;

  // Simple in-memory denial audit (last 10) per borrower (persisted too)
  private final Map<UUID, Deque<String>> denialCache = new HashMap<>();

  // Optional: notifications
  private NotificationService notifications;

  public enum LoanType {
    UNSECURED, SECURED_ITEM, SECURED_CASH
  }

  /**
   * OPEN and LATE count as active in every query. PAID allows the collateral claim, and DEFAULTED
   * blocks repayment and plans.
   */
  public enum LoanStatus {
    OPEN, LATE, DEFAULTED, PAID
  }

  /**
   * Immutable snapshot of one loans row built by map. aprPpm is the APY in parts per million,
   * timestamps are epoch milliseconds, and collateralMaterial is null for loans without an item.
   */
  public record Loan(
      UUID id, UUID borrower, LoanType type, LoanStatus status,
      long principalCents, long totalDueCents, long remainingCents,
      int aprPpm, int termDays, int installmentsTotal, int installmentsPaid,
      long installmentCents, long issuedAt, long nextDueAt, long graceUntil, int lateFeePpm,
      long collateralCashCents, String collateralMaterial, boolean collateralSeized) {
  }

  /**
   * Reads every setting once and clamps it into range. Later config changes have no effect until a
   * new instance is built.
   */
  public LoanService(Plugin plugin, EconomyService economy, MarketService market, CreditService credit,
      TreasuryService treasury,
      FileConfiguration cfg) {
    this.plugin = plugin;
    this.economy = economy;
    this.market = market;
    this.credit = credit;
    this.treasury = treasury;

    // A missing treasury disables loans even when the config flag is on, because issuing needs the
    // treasury to fund principal.
    this.enabled = treasury != null && treasury.isEnabled() && cfg.getBoolean("loans.enabled", false);

    this.debtToLiquidityCap = Math.max(0.0, cfg.getDouble("loans.risk.debtToLiquidityCap", 2.0));
    this.maxConcurrentLoans = Math.max(1, cfg.getInt("loans.risk.maxConcurrentLoans", 100));
    this.maxConcurrentPerPlayer = Math.max(1, cfg.getInt("loans.risk.maxConcurrentLoansPerPlayer", 3));

    this.unsecuredMinScore = cfg.getInt("loans.unsecured.minCreditScore", 600);
    // Dollar settings become whole cents. With the default of 25.0 dollars this gives 2,500 cents.
    this.unsecuredMinCents = cents(cfg.getDouble("loans.unsecured.minPrincipalDollars", 25.0));
    this.unsecuredMaxCents = Math.max(unsecuredMinCents,
        cents(cfg.getDouble("loans.unsecured.maxPrincipalDollars", 1000.0)));
    this.unsecuredHeadroomFactor = Math.max(0.0, cfg.getDouble("loans.unsecured.scoreHeadroomFactor", 1.0));

    this.baseApyPercent = cfg.getDouble("loans.pricing.baseApyPercent", 12.0);
    this.minApyPercent = cfg.getDouble("loans.pricing.minApyPercent", 4.0);
    this.maxApyPercent = cfg.getDouble("loans.pricing.maxApyPercent", 40.0);
    this.minTermDays = Math.max(1, cfg.getInt("loans.pricing.minTermDays", 7));
    this.maxTermDays = Math.max(minTermDays, cfg.getInt("loans.pricing.maxTermDays", 60));
    this.graceDays = Math.max(0, cfg.getInt("loans.pricing.graceDays", 2));
    this.autoDebitEnabled = cfg.getBoolean("loans.repayment.autoDebit.enabled", true);
    this.allowPartialPayments = cfg.getBoolean("loans.repayment.allowPartialPayments", true);
    // Floor of 10 seconds keeps the scheduled task from running more often than that even if the
    // config asks for less.
    this.autoDebitEverySeconds = Math.max(10, cfg.getInt("loans.repayment.autoDebit.everySeconds", 60));
    this.lateFeePercent = Math.max(0.0, cfg.getDouble("loans.pricing.lateFeePercent", 2.0));

    this.defaultCollateralRatio = clamp01(cfg.getDouble("loans.collateral.defaultCollateralRatio", 0.50));

    // Collections / payment plan / refinance
    this.paymentPlansEnabled = cfg.getBoolean("loans.collections.paymentPlans.enabled", true);
    // With maxTermDays 60 and no configured value, the default is max(60, 90) = 90 days. The
    // refinance default then becomes max(90, 120) = 120.
    this.paymentPlanMaxTermDays = Math.max(maxTermDays,
        Math.max(1, cfg.getInt("loans.collections.paymentPlans.maxTermDays", Math.max(maxTermDays, 90))));
    this.paymentPlanFeePercent = Math.max(0.0, cfg.getDouble("loans.collections.paymentPlans.feePercent", 0.0));
    this.paymentPlanScoreHit = cfg.getInt("loans.collections.paymentPlans.scoreHit", -3);
    this.paymentPlanMinInstallmentCents = cents(
        cfg.getDouble("loans.collections.paymentPlans.minInstallmentDollars", 1.00));

    this.refinanceEnabled = cfg.getBoolean("loans.collections.refinance.enabled", true);
    this.refinanceMaxTermDays = Math.max(paymentPlanMaxTermDays,
        Math.max(1, cfg.getInt("loans.collections.refinance.maxTermDays", Math.max(paymentPlanMaxTermDays, 120))));
    this.refinanceFeePercent = Math.max(0.0, cfg.getDouble("loans.collections.refinance.feePercent", 1.0));
    this.refinanceScoreHit = cfg.getInt("loans.collections.refinance.scoreHit", -10);

    ConfigurationSection m = cfg.getConfigurationSection("loans.collateral.materialRatios");
    // Only direct children of the section are read. Each key is upper-cased so a lower-case
    // material name in config still matches Material.name().
    if (m != null)
      for (String k : m.getKeys(false))
        matRatios.put(k.toUpperCase(Locale.ROOT), clamp01(m.getDouble(k)));

    ConfigurationSection c = cfg.getConfigurationSection("loans.collateral.categoryRatios");
    if (c != null)
      for (String k : c.getKeys(false))
        catRatios.put(k.toUpperCase(Locale.ROOT), clamp01(c.getDouble(k)));
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setNotifications(NotificationService notifications) {
    this.notifications = notifications;
  }

  /**
   * Creates the data folder and the SQLite file if needed and opens the single shared connection.
   * Every CREATE uses IF NOT EXISTS, so repeated startups keep existing data.
   */
  public void init() throws SQLException {
    if (!enabled)
      return;
    File db = new File(plugin.getDataFolder(), "loan.db");
    db.getParentFile().mkdirs();
    conn = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
    try (Statement st = conn.createStatement()) {
      // Write-ahead logging lets readers proceed while a write is in progress on the same file.
      st.executeUpdate("PRAGMA journal_mode=WAL;");
      // Amounts are integer cents. The note column receives "secured", "unsecured" or
      // "company:<id>" when a loan is inserted.
      st.executeUpdate("""
          CREATE TABLE IF NOT EXISTS loans (
            id TEXT PRIMARY KEY,
            borrower_uuid TEXT NOT NULL,
            type TEXT NOT NULL,
            status TEXT NOT NULL,
            principal_cents INTEGER NOT NULL,
            total_due_cents INTEGER NOT NULL,
            remaining_cents INTEGER NOT NULL,
            apr_ppm INTEGER NOT NULL,
            term_days INTEGER NOT NULL,
            installments_total INTEGER NOT NULL,
            installments_paid INTEGER NOT NULL DEFAULT 0,
            installment_cents INTEGER NOT NULL,
            issued_at INTEGER NOT NULL,
            next_due_at INTEGER NOT NULL,
            grace_until INTEGER NOT NULL,
            late_fee_ppm INTEGER NOT NULL DEFAULT 0,
            collateral_cash_cents INTEGER NOT NULL DEFAULT 0,
            collateral_item_blob BLOB,
            collateral_item_material TEXT,
            collateral_seized INTEGER NOT NULL DEFAULT 0,
            note TEXT NOT NULL DEFAULT ''
          );
          """);
      st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_loans_borrower_status ON loans(borrower_uuid, status);");
      // Besides real payments, this table also receives zero-amount audit rows for plans,
      // refinances, forgiveness, admin defaults and closes. paymentTotal sums all of them.
      st.executeUpdate("""
          CREATE TABLE IF NOT EXISTS loan_payments (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            loan_id TEXT NOT NULL,
            borrower_uuid TEXT NOT NULL,
            amount_cents INTEGER NOT NULL,
            kind TEXT NOT NULL,
            created_at INTEGER NOT NULL,
            note TEXT NOT NULL DEFAULT ''
          );
          """);
      st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_loan_payments_loan_ts ON loan_payments(loan_id, created_at);");
      st.executeUpdate("""
          CREATE TABLE IF NOT EXISTS loan_denials (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            borrower_uuid TEXT NOT NULL,
            reason TEXT NOT NULL,
            created_at INTEGER NOT NULL
          );
          """);
      st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_loan_denials_borrower_ts ON loan_denials(borrower_uuid, created_at);");

      // Loan owner metadata (company-backed loans).
      st.executeUpdate("""
          CREATE TABLE IF NOT EXISTS loan_meta (
            loan_id TEXT PRIMARY KEY,
            owner_type TEXT NOT NULL DEFAULT 'PLAYER',
            owner_ref TEXT NOT NULL DEFAULT '',
            created_at INTEGER NOT NULL
          );
          """);
      st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_loan_meta_owner ON loan_meta(owner_type, owner_ref);");
    }
  }

  /**
   * Does nothing unless loans and auto-debit are both enabled. The interval is seconds times 20
   * ticks, so 60 seconds gives 1,200 ticks, with a floor of 20 ticks.
   */
  public void startTasks() {
    if (!enabled || !autoDebitEnabled)
      return;
    long ticks = Math.max(20L, autoDebitEverySeconds * 20L);
    // The task runs off the main server thread. processDueLoans is synchronized, which keeps it
    // from overlapping with command-driven changes.
    plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this::processDueLoans, ticks, ticks);
  }

  /**
   * Checks in order: enabled, minimum principal, minimum credit score, then the score-scaled
   * limit. Only then does it go through the shared issue path. Returns null on success or a
   * message for the player.
   */
  public synchronized String applyUnsecured(Player p, long principalCents, int termDays) {
    if (!enabled)
      return "Loans are disabled (treasury not configured/enabled).";
    if (principalCents < unsecuredMinCents)
      return "Principal too low.";
    int score = safeScore(p.getUniqueId());
    if (score < unsecuredMinScore)
      return "Unsecured loans require a higher credit score.";
    // For example, with min 2,500 cents, min score 600, factor 1.0 and score 700, the headroom of
    // 100 gives 2,500 × 2 = 5,000 cents. This is further capped by unsecuredMaxCents.
    long maxByScore = unsecuredMaxByScore(score);
    if (principalCents > Math.min(unsecuredMaxCents, maxByScore))
      return "Requested principal exceeds your unsecured limit.";
    return issueCommon(p, LoanType.UNSECURED, principalCents, termDays, 0, null, false);
  }

  /**
   * Cash collateral uses the PAPER material ratio, so with ratio 0.5 a 10,000-cent hold allows at
   * most 5,000 cents of principal.
   */
  public synchronized String applySecuredCash(Player p, long principalCents, int termDays, long collateralCashCents) {
    if (!enabled)
      return "Loans are disabled (treasury not configured/enabled).";
    if (collateralCashCents <= 0 || principalCents <= 0)
      return "Amounts must be > 0.";
    if (principalCents > (long) Math.floor(collateralCashCents * collateralRatio(Material.PAPER)))
      return "Principal exceeds collateral-backed limit.";
    // The hold is withdrawn from the player first and then credited to the treasury. If the
    // treasury refuses, the same amount is deposited back before returning.
    if (!economy.withdraw(p.getUniqueId(), collateralCashCents))
      return "Not enough balance for cash collateral hold.";

    // Move held collateral into treasury tracking (so it stays in the server sink until claim/liquidation).
    if (treasury != null && !treasury.creditTreasury(collateralCashCents, "loan_collateral_cash", "hold:" + p.getUniqueId())) {
      economy.deposit(p.getUniqueId(), collateralCashCents);
      return "Treasury could not hold cash collateral.";
    }

    // issueCommon returns null on success, so any non-null result means the loan was not written.
    String err = issueCommon(p, LoanType.SECURED_CASH, principalCents, termDays, collateralCashCents, null, true);
    if (err != null && treasury != null) {
      // Best-effort refund if loan issuance failed after collateral credit.
      treasury.payFromTreasury(p.getUniqueId(), collateralCashCents, "loan_collateral_cash", "refund:" + p.getUniqueId());
    }
    return err;
  }

  /**
   * Values the whole stack in the main hand from market prices and then takes it out of the
   * inventory before issuing. On failure the stack is given back, and anything that does not fit
   * is dropped at the player's feet.
   */
  public synchronized String applySecuredItem(Player p, long principalCents, int termDays) {
    if (!enabled)
      return "Loans are disabled (treasury not configured/enabled).";
    ItemStack hand = p.getInventory().getItemInMainHand();
    if (hand == null || hand.getType() == Material.AIR || hand.getAmount() <= 0)
      return "Hold collateral in your main hand.";
    long est = estimateItemValueCents(hand);
    if (est <= 0)
      return "Could not value that collateral item (no usable market price).";
    if (principalCents > (long) Math.floor(est * collateralRatio(hand.getType())))
      return "Principal exceeds collateral-backed limit.";

    // The clone is taken before the hand is cleared, so the copy written to the database is
    // independent of the inventory slot.
    ItemStack collateral = hand.clone();
    p.getInventory().setItemInMainHand(null);
    String err = issueCommon(p, LoanType.SECURED_ITEM, principalCents, termDays, 0, collateral, true);
    if (err != null) {
      p.getInventory().addItem(collateral).values().forEach(rem -> p.getWorld().dropItemNaturally(p.getLocation(), rem));
    }
    return err;
  }

  /**
   * Shared player issue path. It returns null on success or a message, and it writes the loan row
   * only after the principal has been paid out.
   */
  private String issueCommon(Player p, LoanType type, long principalCents, int termDays, long collateralCashCents,
      ItemStack collateralItem, boolean secured) {
    if (!enabled)
      return "Loans disabled.";
    // The requested term is clamped silently, so a request for 100 days with maxTermDays 60
    // becomes 60 days.
    termDays = Math.max(minTermDays, Math.min(maxTermDays, termDays));
    if (principalCents <= 0)
      return "Principal must be > 0.";
    if (openLoanCount(p.getUniqueId()) >= maxConcurrentPerPlayer)
      return "You have too many concurrent loans.";
    if (totalOpenLoanCount() >= maxConcurrentLoans)
      return "Treasury loan capacity is full.";

    // When the treasury balance is short, only the shortfall is minted. For example, a balance of
    // 3,000 and principal of 5,000 mints 2,000.
    long tBal = treasury == null ? 0 : treasury.balanceCents();
    if (treasury == null)
      return "Treasury is unavailable.";
    if (tBal < principalCents && !treasury.mintToTreasury(principalCents - tBal, "loan_issue"))
      return "Treasury lacks liquid funds.";
    // The liquidity cap is checked after any minting, against the current spendable liquidity.
    if (!passesDebtLiquidityCap(principalCents))
      return "Treasury risk cap blocked this loan request.";

    int score = safeScore(p.getUniqueId());
    // The APY percent becomes ppm, so 11% gives 110,000.
    int aprPpm = (int) Math.round(scoreAdjustedApy(score, secured) * 10_000.0);
    // For example, 10,000 cents at 120,000 ppm for 30 days gives 10,000 × 0.12 × 30/365 ≈ 98.6
    // cents of interest, rounded to 99, for a total of 10,099.
    long totalDue = computeTotalDue(principalCents, aprPpm, termDays);

    // Installments: weekly, minimum 1 installment
    int installmentsTotal = Math.max(1, termDays / 7);
    // 30 days gives 30/7 = 4 installments, and ceil(10,099 / 4) = 2,525 cents each. The last
    // payment is capped by the remaining balance wherever installmentCents is used.
    long installmentCents = (long) Math.ceil(totalDue / (double) installmentsTotal);
    long issuedAt = System.currentTimeMillis();
    // 30 days over 4 installments is 648,000,000 ms, so payments fall due every 7.5 days starting
    // one interval after issue.
    long interval = Math.max(1L, (termDays * 86_400_000L) / installmentsTotal);
    long nextDueAt = issuedAt + interval;
    // Default status is only reached once now passes graceUntil, which is graceDays after each due
    // date.
    long graceUntil = nextDueAt + graceDays * 86_400_000L;
    int lateFeePpm = (int) Math.round(lateFeePercent * 10_000.0);

    UUID id = UUID.randomUUID();
    try {
      // The principal is paid out before the loan row is written, so a failed insert takes it
      // back below.
      if (!treasury.payFromTreasury(p.getUniqueId(), principalCents, "loan_principal", id.toString()))
        return "Treasury could not fund the loan.";
      if (treasury != null)
        treasury.recordLoanPrincipalOutflow(principalCents, id.toString());

      try (PreparedStatement ps = conn.prepareStatement("""
          INSERT INTO loans(id,borrower_uuid,type,status,principal_cents,total_due_cents,remaining_cents,apr_ppm,term_days,installments_total,installment_cents,issued_at,next_due_at,grace_until,late_fee_ppm,collateral_cash_cents,collateral_item_blob,collateral_item_material,note)
          VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
          """)) {
        ps.setString(1, id.toString());
        ps.setString(2, p.getUniqueId().toString());
        ps.setString(3, type.name());
        ps.setString(4, LoanStatus.OPEN.name());
        ps.setLong(5, principalCents);
        ps.setLong(6, totalDue);
        ps.setLong(7, totalDue);
        ps.setInt(8, aprPpm);
        ps.setInt(9, termDays);
        ps.setInt(10, installmentsTotal);
        ps.setLong(11, installmentCents);
        ps.setLong(12, issuedAt);
        ps.setLong(13, nextDueAt);
        ps.setLong(14, graceUntil);
        ps.setInt(15, lateFeePpm);
        ps.setLong(16, collateralCashCents);
        ps.setBytes(17, collateralItem == null ? null : ItemStackSerde.serialize(collateralItem));
        ps.setString(18, collateralItem == null ? null : collateralItem.getType().name());
        ps.setString(19, secured ? "secured" : "unsecured");
        ps.executeUpdate();
      }

      // Issued player loans are tagged PLAYER with the player's UUID as the owner reference.
      upsertLoanMeta(id, "PLAYER", p.getUniqueId().toString());
      if (credit != null)
        try {
          credit.adjustScore(p.getUniqueId(), 1, "loan_open", null);
        } catch (Exception ignored) {
        }
      return null;
    } catch (SQLException e) {
      plugin.getLogger().warning("loan issue failed: " + e.getMessage());
      // The treasury is only re-credited when the borrower still holds the principal and the
      // withdrawal succeeds; otherwise only the error string comes back.
      if (economy.withdraw(p.getUniqueId(), principalCents)) treasury.creditTreasury(principalCents, "loan_principal_reversal", id.toString());
      return "Failed to create loan.";
    }
  }

  /**
   * A request against a PAID loan is redirected to claimCollateral, so repeating the command after
   * payoff collects any collateral left behind.
   */
  public synchronized String repay(Player p, UUID loanId, long amountCents, boolean all) {
    Loan l = getLoan(loanId);
    if (l == null)
      return "Loan not found.";
    if (!l.borrower().equals(p.getUniqueId()) && !p.hasPermission("emeraldstandard.admin"))
      return "You don't own that loan.";
    if (l.status() == LoanStatus.DEFAULTED)
      return "This loan is defaulted.";
    if (l.status() == LoanStatus.PAID)
      return claimCollateral(p, loanId);
    // With all set, the full remaining balance is charged; otherwise the amount is capped at what
    // is still owed.
    long pay = all ? l.remainingCents() : Math.min(l.remainingCents(), amountCents);
    if (pay <= 0)
      return "Payment must be > 0.";

    // The last installment may be smaller than installmentCents, so the target is capped at the
    // remaining balance.
    long installmentTarget = Math.min(l.installmentCents(), l.remainingCents());
    if (!allowPartialPayments && pay < installmentTarget)
      return "Partial payments are disabled.";
    if (!economy.withdraw(p.getUniqueId(), pay))
      return "Not enough balance.";
    if (treasury != null)
      treasury.creditTreasury(pay, "loan_payment", loanId.toString());

    // Read before the new payment row is inserted, so the interest split below compares totals
    // before and after this payment.
    long paidBefore = paymentTotal(l.id());
    insertPayment(l.id(), p.getUniqueId(), pay, "MANUAL", "");
    long remaining = Math.max(0, l.remainingCents() - pay);
    int instPaid = l.installmentsPaid();
    long nextDue = l.nextDueAt();
    long graceUntil = l.graceUntil();
    // Any successful payment moves a LATE loan back to OPEN even if it does not cover a full
    // installment. DEFAULTED loans were rejected above.
    LoanStatus status = remaining <= 0 ? LoanStatus.PAID : (l.status() == LoanStatus.LATE ? LoanStatus.OPEN : l.status());

    // The schedule moves forward by one interval from the previous due date rather than from now,
    // and only when the payment covers the installment target.
    if (pay >= installmentTarget) {
      instPaid = Math.min(l.installmentsTotal(), instPaid + 1);
      long interval = Math.max(1L, (l.termDays() * 86_400_000L) / Math.max(1, l.installmentsTotal()));
      nextDue = l.nextDueAt() + interval;
      graceUntil = nextDue + graceDays * 86_400_000L;
    }

    updateLoanState(l.id(), status, remaining, instPaid, nextDue, graceUntil, false);

    long paidAfter = paidBefore + pay;
    // Payments count toward principal first. With principal 10,000, 9,000 already paid and a new
    // payment of 2,000, the interest portion is (11,000 − 10,000) − 0 = 1,000. A later 500 gives
    // 11,500 − 10,000 − 1,000 = 500.
    long interestPortion = Math.max(0L, (paidAfter - l.principalCents()) - Math.max(0L, paidBefore - l.principalCents()));
    if (treasury != null && interestPortion > 0)
      treasury.recordLoanInterestIncome(interestPortion, l.id().toString());
    // The score gain is one point per 5,000 cents paid, at least 1, so a 12,000-cent payment adds
    // 2.
    if (credit != null) try { credit.adjustScore(p.getUniqueId(), Math.max(1, (int)(pay / 5_000L)), "loan_repay", null); } catch (Exception ignored) {}
    if (remaining <= 0) {
      // The claim message is discarded here because the payoff message is returned instead.
      claimCollateral(p, l.id());
      return "Loan repaid in full.";
    }
    return null;
  }


  // ------------------------
  // Collections: payment plan + refinance
  // ------------------------

  public synchronized String setPaymentPlan(Player p, UUID loanId, int newTermDays, Integer newInstallmentsTotal) {
    // Rebuilds the schedule for the unpaid balance over a new term and marks the loan OPEN again,
    // keeping its APR. This is how a LATE loan avoids default.
    if (!enabled) return "Loans are disabled (treasury not configured/enabled).";
    if (!paymentPlansEnabled) return "Payment plans are disabled by server config.";
    Loan l = getLoan(loanId);
    if (l == null) return "Loan not found.";
    if (!l.borrower().equals(p.getUniqueId()) && !p.hasPermission("emeraldstandard.admin")) return "You don't own that loan.";
    if (l.status() == LoanStatus.DEFAULTED) return "This loan is defaulted.";
    if (l.status() == LoanStatus.PAID) return "This loan is already paid.";

    // Plan terms may exceed the normal maxTermDays, up to paymentPlanMaxTermDays.
    int termDays = Math.max(minTermDays, Math.min(paymentPlanMaxTermDays, newTermDays));
    int installmentsTotal = newInstallmentsTotal != null && newInstallmentsTotal > 0
        ? newInstallmentsTotal
        : Math.max(1, termDays / 7);
    // Forces at least one installment beyond those already paid, so remainingInstallments is never
    // zero.
    installmentsTotal = Math.max(installmentsTotal, l.installmentsPaid() + 1);
    int remainingInstallments = Math.max(1, installmentsTotal - l.installmentsPaid());

    long remaining = l.remainingCents();
    // A 2% fee on a remaining 5,000 cents is 100, which makes the balance 5,100.
    long fee = paymentPlanFeePercent <= 0 ? 0 : Math.max(0, Math.round(remaining * (paymentPlanFeePercent / 100.0)));
    if (fee > 0) remaining += fee; // roll fee into remaining

    // For example, 5,100 over 3 remaining installments gives 1,700 cents each.
    long installmentCents = (long) Math.ceil(remaining / (double) remainingInstallments);
    // The minimum installment check runs after the fee is added. On rejection nothing has been
    // written yet.
    if (paymentPlanMinInstallmentCents > 0 && installmentCents < paymentPlanMinInstallmentCents)
      return "Installment would be too small for this plan.";

    long now = System.currentTimeMillis();
    long interval = Math.max(1L, (termDays * 86_400_000L) / Math.max(1, installmentsTotal));
    long nextDueAt = now + interval;
    long graceUntil = nextDueAt + graceDays * 86_400_000L;
    // Back-dates issuedAt so that installmentsPaid + 1 intervals end at the new first due date.
    // This keeps issued-at-based ordering consistent with the new schedule.
    long issuedAt = nextDueAt - (interval * (l.installmentsPaid() + 1)); // approximate: push schedule
    // The new total is everything paid so far plus the balance including the fee.
    long totalDue = paymentTotal(l.id()) + remaining; // treat remaining + paid as new total due

    updateLoanContract(l.id(), LoanStatus.OPEN, remaining, l.installmentsPaid(), issuedAt, nextDueAt, graceUntil,
        termDays, installmentsTotal, installmentCents, l.aprPpm(), totalDue);
    // A zero-amount PLAN row records the new terms and fee. It does not change paymentTotal.
    insertPayment(l.id(), l.borrower(), 0, "PLAN", "termDays=" + termDays + ",instTotal=" + installmentsTotal + ",fee=" + fee);
    if (credit != null && paymentPlanScoreHit != 0) {
      try { credit.adjustScore(l.borrower(), paymentPlanScoreHit, "loan_payment_plan", null); } catch (Exception ignored) {}
    }
    return null;
  }

  /**
   * Same rescheduling math as setPaymentPlan but with the refinance term cap, fee and score hit.
   * It has no minimum-installment check.
   */
  public synchronized String refinance(Player p, UUID loanId, int newTermDays, Integer newInstallmentsTotal) {
    if (!enabled) return "Loans are disabled (treasury not configured/enabled).";
    if (!refinanceEnabled) return "Refinance is disabled by server config.";
    Loan l = getLoan(loanId);
    if (l == null) return "Loan not found.";
    if (!l.borrower().equals(p.getUniqueId()) && !p.hasPermission("emeraldstandard.admin")) return "You don't own that loan.";
    if (l.status() == LoanStatus.DEFAULTED) return "This loan is defaulted.";
    if (l.status() == LoanStatus.PAID) return "This loan is already paid.";

    int termDays = Math.max(minTermDays, Math.min(refinanceMaxTermDays, newTermDays));
    int installmentsTotal = newInstallmentsTotal != null && newInstallmentsTotal > 0
        ? newInstallmentsTotal
        : Math.max(1, termDays / 7);
    installmentsTotal = Math.max(installmentsTotal, l.installmentsPaid() + 1);
    int remainingInstallments = Math.max(1, installmentsTotal - l.installmentsPaid());

    long remaining = l.remainingCents();
    long fee = refinanceFeePercent <= 0 ? 0 : Math.max(0, Math.round(remaining * (refinanceFeePercent / 100.0)));
    if (fee > 0) remaining += fee;

    long installmentCents = (long) Math.ceil(remaining / (double) remainingInstallments);
    long now = System.currentTimeMillis();
    long interval = Math.max(1L, (termDays * 86_400_000L) / Math.max(1, installmentsTotal));
    long nextDueAt = now + interval;
    long graceUntil = nextDueAt + graceDays * 86_400_000L;
    long issuedAt = nextDueAt - (interval * (l.installmentsPaid() + 1));
    long totalDue = paymentTotal(l.id()) + remaining;

    updateLoanContract(l.id(), LoanStatus.OPEN, remaining, l.installmentsPaid(), issuedAt, nextDueAt, graceUntil,
        termDays, installmentsTotal, installmentCents, l.aprPpm(), totalDue);

    insertPayment(l.id(), l.borrower(), 0, "REFINANCE", "termDays=" + termDays + ",instTotal=" + installmentsTotal + ",fee=" + fee);
    if (credit != null && refinanceScoreHit != 0) {
      try { credit.adjustScore(l.borrower(), refinanceScoreHit, "loan_refinance", null); } catch (Exception ignored) {}
    }
    return null;
  }

  /**
   * Gives collateral back only for a PAID loan that was never seized. Cash is returned first, then
   * any stored item, and null is returned when at least one of them was given back.
   */
  public synchronized String claimCollateral(Player p, UUID loanId) {
    Loan l = getLoan(loanId);
    if (l == null)
      return "Loan not found.";
    if (!l.borrower().equals(p.getUniqueId()) && !p.hasPermission("emeraldstandard.admin"))
      return "You don't own that loan.";
    if (l.collateralSeized())
      return "Collateral was liquidated.";
    if (l.status() != LoanStatus.PAID)
      return "Loan is not fully repaid yet.";
    boolean changed = false;
    // returnCashCollateral zeroes the cash column after paying, so a second claim finds nothing to
    // return.
    if (returnCashCollateral(l, p.getUniqueId(), "loan_collateral_cash"))
      changed = true;
    ItemStack item = collateralItem(l.id());
    // The blob is cleared after the item is handed over so the same item cannot be claimed twice.
    // Items that do not fit in the inventory are dropped at the player's location.
    if (item != null && item.getType() != Material.AIR) {
      p.getInventory().addItem(item).values().forEach(rem -> p.getWorld().dropItemNaturally(p.getLocation(), rem));
      try (PreparedStatement ps = conn.prepareStatement(
          "UPDATE loans SET collateral_item_blob=NULL, collateral_item_material=NULL WHERE id=?")) {
        ps.setString(1, l.id().toString());
        ps.executeUpdate();
      } catch (SQLException ignored) {
      }
      changed = true;
    }
    return changed ? null : "No collateral to claim.";
  }

  /**
   * Returns false without changing the row when there is no cash held, no treasury, or the
   * treasury refuses the payout. The column is zeroed only after a successful payout.
   */
  private boolean returnCashCollateral(Loan l, UUID to, String source) {
    if (l.collateralCashCents() <= 0 || treasury == null || !treasury.payFromTreasury(to, l.collateralCashCents(), source, l.id().toString()))
      return false;
    try (PreparedStatement ps = conn.prepareStatement("UPDATE loans SET collateral_cash_cents=0 WHERE id=?")) {
      ps.setString(1, l.id().toString());
      ps.executeUpdate();
    } catch (SQLException ignored) {
    }
    return true;
  }

  /**
   * Newest loans first. An empty list means either no loans or no open database.
   */
  public synchronized List<Loan> loansFor(UUID borrower) {
    List<Loan> out = new ArrayList<>();
    if (conn == null) return out;
    try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM loans WHERE borrower_uuid=? ORDER BY issued_at DESC")) {
      ps.setString(1, borrower.toString());
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) out.add(map(rs));
      }
    } catch (SQLException ignored) {}
    return out;
  }

  /**
   * Null covers both a missing row and a database error.
   */
  public synchronized Loan getLoan(UUID id) {
    if (conn == null) return null;
    try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM loans WHERE id=?")) {
      ps.setString(1, id.toString());
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? map(rs) : null;
      }
    } catch (SQLException e) {
      return null;
    }
  }

  /**
   * Each pass takes up to 100 active loans whose due date has passed, oldest due first. Each one
   * is either debited, defaulted once its grace has passed, or marked LATE.
   */
  public synchronized void processDueLoans() {
    if (!enabled || !autoDebitEnabled)
      return;
    long now = System.currentTimeMillis();

    // Optional: due-soon reminders
    notifyDueSoon(now);

    List<Loan> due = new ArrayList<>();
    try (PreparedStatement ps = conn
        .prepareStatement("SELECT * FROM loans WHERE status IN ('OPEN','LATE') AND next_due_at <= ? ORDER BY next_due_at ASC LIMIT 100")) {
      ps.setLong(1, now);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) due.add(map(rs));
      }
    } catch (SQLException e) {
      return;
    }
    for (Loan l : due) {
      long target = Math.min(l.installmentCents(), l.remainingCents());
      long bal = economy.getBalanceCents(l.borrower());
      // With partial payments on, whatever balance exists up to the target is taken, for example
      // 1,000 of a 2,525 target. With them off, nothing is taken unless the full target is
      // available.
      long pay = allowPartialPayments ? Math.min(bal, target) : (bal >= target ? target : 0);
      if (pay > 0 && economy.withdraw(l.borrower(), pay)) {
        if (treasury != null)
          treasury.creditTreasury(pay, "loan_payment_auto", l.id().toString());

        long paidBefore = paymentTotal(l.id());
        insertPayment(l.id(), l.borrower(), pay, "AUTO", "auto_debit");
        long remaining = Math.max(0, l.remainingCents() - pay);
        int instPaid = l.installmentsPaid();
        long nextDue = l.nextDueAt();
        long graceUntil = l.graceUntil();
        // Any successful debit clears LATE. A partial debit leaves nextDueAt unchanged, so the
        // loan comes back in the next pass.
        LoanStatus status = remaining <= 0 ? LoanStatus.PAID : LoanStatus.OPEN;
        if (pay >= target) {
          instPaid = Math.min(l.installmentsTotal(), instPaid + 1);
          long interval = Math.max(1L, (l.termDays() * 86_400_000L) / Math.max(1, l.installmentsTotal()));
          nextDue = l.nextDueAt() + interval;
          graceUntil = nextDue + graceDays * 86_400_000L;
        }
        updateLoanState(l.id(), status, remaining, instPaid, nextDue, graceUntil, false);

        long paidAfter = paidBefore + pay;
        long interestPortion = Math.max(0L, (paidAfter - l.principalCents()) - Math.max(0L, paidBefore - l.principalCents()));
        if (treasury != null && interestPortion > 0)
          treasury.recordLoanInterestIncome(interestPortion, l.id().toString());
        continue;
      }
      // Reached only when nothing was debited. Default needs the grace window to have passed;
      // before that the loan only becomes LATE.
      if (now > l.graceUntil()) {
        // The seize flag sets collateral_seized, after which claimCollateral refuses and the
        // collateral stays with the treasury.
        updateLoanState(l.id(), LoanStatus.DEFAULTED, l.remainingCents(), l.installmentsPaid(), l.nextDueAt(), l.graceUntil(), true);
        if (treasury != null) {
          // The fee is ceil(min(remaining, installment) × ppm / 1e6). For example, 2,525 at 20,000
          // ppm is 50.5, which becomes 51. It is recorded as treasury income only.
          long lateFee = calcPpm(Math.min(l.remainingCents(), l.installmentCents()), l.lateFeePpm());
          if (lateFee > 0)
            treasury.recordLateFeeIncome(lateFee, l.id().toString());
          treasury.recordDefaultLoss(l.remainingCents(), l.id().toString());
        }
        if (credit != null)
          try {
            credit.adjustScore(l.borrower(), -25, "loan_default", null);
          } catch (Exception ignored) {
          }

        // Optional: default notification
        try {
          if (notifications != null) {
            // The dedup key includes the loan id and ":default", with the configured cooldown, so
            // repeated passes do not resend the same notice.
            notifications.playerOnceEvery(
                l.borrower(),
                "missedPayment",
                l.id() + ":default",
                "[ES] Loan defaulted: " + l.id().toString().substring(0, 8) + ". Collateral/default rules applied.",
                notifications.cooldownSeconds("missedPayment", 60));
          }
        } catch (Exception ignored) {
        }
        continue;
      }
      // Only the first missed pass inside grace changes the status. Later passes see LATE and
      // skip, so the −2 score hit and the notice happen once per lapse.
      if (l.status() != LoanStatus.LATE) {
        updateLoanState(l.id(), LoanStatus.LATE, l.remainingCents(), l.installmentsPaid(), l.nextDueAt(), l.graceUntil(), false);
        if (credit != null)
          try {
            credit.adjustScore(l.borrower(), -2, "loan_missed_payment", null);
          } catch (Exception ignored) {
          }

        // Optional: missed payment / late notification (includes avoid-default options)
        try {
          if (notifications != null) {
            // The first 8 characters of the UUID form a short reference for chat. The full id is
            // used in the suggested commands.
            String sid = l.id().toString().substring(0, 8);
            String msg = "[ES] Missed loan payment: " + sid + ". Loan is now LATE. To avoid default you can set a payment plan (/loan plan "
                + l.id() + " <termDays>) or refinance (/loan refinance " + l.id() + " <termDays>) (credit score hit).";
            notifications.playerOnceEvery(l.borrower(), "missedPayment", l.id() + ":late", msg, notifications.cooldownSeconds("missedPayment", 60));
          }
        } catch (Exception ignored) {
        }
      }
    }
  }

  /**
   * Reminds borrowers whose next due time falls within the look-ahead window (now, now + ahead].
   * Loans already past due are handled by processDueLoans.
   */
  private void notifyDueSoon(long now) {
    if (notifications == null) return;
    if (!notifications.isEventEnabled("loanDueSoon")) return;

    // The look-ahead is at least one minute even if the configured minutes are zero.
    long aheadMs = Math.max(60_000L, notifications.loanDueSoonMinutes() * 60_000L);
    try (PreparedStatement ps = conn.prepareStatement(
        "SELECT * FROM loans WHERE status IN ('OPEN','LATE') AND next_due_at > ? AND next_due_at <= ? ORDER BY next_due_at ASC LIMIT 100")) {
      ps.setLong(1, now);
      ps.setLong(2, now + aheadMs);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          Loan l = map(rs);
          // Shows at least 1 minute so a payment due in a few seconds does not read as 0m.
          long mins = Math.max(1, (l.nextDueAt() - now) / 60_000L);
          String msg = "[ES] Loan payment due soon (" + mins + "m): " + l.id().toString().substring(0, 8)
              + " installment ~" + String.format(Locale.ROOT, "$%.2f", l.installmentCents() / 100.0);
          // The dedup key includes nextDueAt, so each installment gets its own reminder while
          // repeats for the same one are held back by the cooldown.
          notifications.playerOnceEvery(l.borrower(), "loanDueSoon", l.id() + ":" + l.nextDueAt(), msg,
              notifications.cooldownSeconds("loanDueSoon", 1800));
        }
      }
    } catch (Exception ignored) {}
  }

  /**
   * Liquidity is floored at 1 cent when a treasury exists so the division never divides by zero.
   */
  private boolean passesDebtLiquidityCap(long addPrincipal) {
    long liquidity = treasury == null ? 0 : Math.max(1, treasury.spendableLiquidityCents());
    double ratio = (outstandingPrincipal() + addPrincipal) / (double) liquidity;
    return ratio <= debtToLiquidityCap;
  }

  /**
   * Sums the original principal of active loans, not their remaining balances. A database error
   * yields 0.
   */
  private long outstandingPrincipal() {
    try (PreparedStatement ps = conn
        .prepareStatement("SELECT COALESCE(SUM(principal_cents),0) FROM loans WHERE status IN ('OPEN','LATE')");
        ResultSet rs = ps.executeQuery()) {
      if (rs.next())
        return rs.getLong(1);
    } catch (SQLException ignored) {
    }
    return 0;
  }

  /**
   * A database error yields 0, which lets the capacity check pass.
   */
  private int totalOpenLoanCount() {
    try (PreparedStatement ps = conn
        .prepareStatement("SELECT COUNT(*) FROM loans WHERE status IN ('OPEN','LATE')");
        ResultSet rs = ps.executeQuery()) {
      if (rs.next())
        return rs.getInt(1);
    } catch (SQLException ignored) {
    }
    return 0;
  }

  private int openLoanCount(UUID u) {
    try (PreparedStatement ps = conn
        .prepareStatement("SELECT COUNT(*) FROM loans WHERE borrower_uuid=? AND status IN ('OPEN','LATE')")) {
      ps.setString(1, u.toString());
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next())
          return rs.getInt(1);
      }
    } catch (SQLException ignored) {
    }
    return 0;
  }

  /**
   * Falls back to 400 when there is no credit service or it throws. That is below the default
   * unsecured minimum of 600.
   */
  private int safeScore(UUID u) {
    try {
      return credit == null ? 400 : credit.summary(u).score();
    } catch (Exception e) {
      return 400;
    }
  }

  /**
   * The result is clamped between the unsecured minimum and maximum. A score at or below the
   * minimum score yields exactly unsecuredMinCents.
   */
  private long unsecuredMaxByScore(int score) {
    double headroom = Math.max(0, score - unsecuredMinScore);
    long scaled = (long) Math.floor(unsecuredMinCents * (1.0 + (headroom / 100.0) * unsecuredHeadroomFactor));
    return Math.max(unsecuredMinCents, Math.min(unsecuredMaxCents, scaled));
  }

  /**
   * For example, with base 12, a score of 700 gets −1 for 11%, or 9% when secured. A score of 350
   * gets +6 for 18%. The result is clamped to [minApy, maxApy].
   */
  private double scoreAdjustedApy(int score, boolean secured) {
    double apy = baseApyPercent + (score < 400 ? 6 : score < 600 ? 2 : 0)
        + (score >= 1000 ? -4 : score >= 800 ? -2 : score >= 600 ? -1 : 0);
    if (secured)
      apy -= 2.0;
    return Math.max(minApyPercent, Math.min(maxApyPercent, apy));
  }

  /**
   * Price preference is the smoothed price, then the last trade, then the mark price, multiplied
   * by the stack size. For example, 150 cents × 64 = 9,600. A missing or non-positive price gives
   * 0.
   */
  private long estimateItemValueCents(ItemStack stack) {
    if (stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0)
      return 0;
    MarketService.Quote q = market.quote(stack.getType());
    Long p = q.smoothedCents() != null ? q.smoothedCents() : (q.lastTradeCents() != null ? q.lastTradeCents() : q.markCents());
    return p == null || p <= 0 ? 0 : p * stack.getAmount();
  }

  /**
   * Lookup order: an exact material override, then the first category (skipping ALL) that both
   * matches the material and has a configured ratio, then the default. Exceptions from a category
   * filter are ignored and the search continues.
   */
  private double collateralRatio(Material mat) {
    if (mat == null)
      return defaultCollateralRatio;
    Double x = matRatios.get(mat.name());
    if (x != null)
      return x;
    for (Category c : Category.values()) {
      if (c == Category.ALL)
        continue;
      try {
        if (c.filter.test(mat)) {
          Double r = catRatios.get(c.name());
          if (r != null)
            return r;
        }
      } catch (Throwable ignored) {
      }
    }
    return defaultCollateralRatio;
  }

  /**
   * Reads columns by name. collateral_seized is stored as an integer and becomes true for any
   * non-zero value.
   */
  private Loan map(ResultSet rs) throws SQLException {
    return new Loan(
        UUID.fromString(rs.getString("id")),
        UUID.fromString(rs.getString("borrower_uuid")),
        LoanType.valueOf(rs.getString("type")),
        LoanStatus.valueOf(rs.getString("status")),
        rs.getLong("principal_cents"),
        rs.getLong("total_due_cents"),
        rs.getLong("remaining_cents"),
        rs.getInt("apr_ppm"),
        rs.getInt("term_days"),
        rs.getInt("installments_total"),
        rs.getInt("installments_paid"),
        rs.getLong("installment_cents"),
        rs.getLong("issued_at"),
        rs.getLong("next_due_at"),
        rs.getLong("grace_until"),
        rs.getInt("late_fee_ppm"),
        rs.getLong("collateral_cash_cents"),
        rs.getString("collateral_item_material"),
        rs.getInt("collateral_seized") != 0);
  }

  /**
   * Returns null when the row is missing or the query fails.
   */
  private ItemStack collateralItem(UUID loanId) {
    try (PreparedStatement ps = conn.prepareStatement("SELECT collateral_item_blob FROM loans WHERE id=?")) {
      ps.setString(1, loanId.toString());
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) return ItemStackSerde.deserialize(rs.getBytes(1));
      }
    } catch (SQLException ignored) {
    }
    return null;
  }

  /**
   * Zero-amount audit rows add nothing, so this is the cash paid in by borrowers, auto-debit,
   * admin force-pay and companies.
   */
  private long paymentTotal(UUID loanId) {
    try (PreparedStatement ps = conn.prepareStatement("SELECT COALESCE(SUM(amount_cents),0) FROM loan_payments WHERE loan_id=?")) {
      ps.setString(1, loanId.toString());
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) return rs.getLong(1);
      }
    } catch (SQLException ignored) {
    }
    return 0;
  }

  /**
   * Failures are ignored, so the loan state may change even if the payment line is not written.
   */
  private void insertPayment(UUID loanId, UUID borrower, long cents, String kind, String note) {
    try (PreparedStatement ps = conn.prepareStatement(
        "INSERT INTO loan_payments(loan_id,borrower_uuid,amount_cents,kind,created_at,note) VALUES(?,?,?,?,?,?)")) {
      ps.setString(1, loanId.toString());
      ps.setString(2, borrower.toString());
      ps.setLong(3, cents);
      ps.setString(4, kind);
      ps.setLong(5, System.currentTimeMillis());
      ps.setString(6, note == null ? "" : note);
      ps.executeUpdate();
    } catch (SQLException ignored) {
    }
  }

  /**
   * The seize flag can only set collateral_seized to 1. Passing false keeps whatever value the row
   * already has.
   */
  private void updateLoanState(UUID id, LoanStatus status, long rem, int installmentsPaid, long nextDue, long graceUntil,
      boolean seize) {
    try (PreparedStatement ps = conn.prepareStatement(
        "UPDATE loans SET status=?, remaining_cents=?, installments_paid=?, next_due_at=?, grace_until=?, collateral_seized=CASE WHEN ? THEN 1 ELSE collateral_seized END WHERE id=?")) {
      ps.setString(1, status.name());
      ps.setLong(2, rem);
      ps.setInt(3, installmentsPaid);
      ps.setLong(4, nextDue);
      ps.setLong(5, graceUntil);
      ps.setBoolean(6, seize);
      ps.setString(7, id.toString());
      ps.executeUpdate();
    } catch (SQLException ignored) {
    }
  }

  /**
   * Rewrites the schedule and pricing fields used by plans and refinances. Collateral columns and
   * the seized flag are left as they are.
   */
  private void updateLoanContract(UUID id, LoanStatus status, long remainingCents, int installmentsPaid,
      long issuedAt, long nextDueAt, long graceUntil, int termDays, int installmentsTotal, long installmentCents,
      int aprPpm, long totalDueCents) {
    try (PreparedStatement ps = conn.prepareStatement(
        "UPDATE loans SET status=?, remaining_cents=?, installments_paid=?, issued_at=?, next_due_at=?, grace_until=?, term_days=?, installments_total=?, installment_cents=?, apr_ppm=?, total_due_cents=? WHERE id=?")) {
      ps.setString(1, status.name());
      ps.setLong(2, remainingCents);
      ps.setInt(3, installmentsPaid);
      ps.setLong(4, issuedAt);
      ps.setLong(5, nextDueAt);
      ps.setLong(6, graceUntil);
      ps.setInt(7, termDays);
      ps.setInt(8, installmentsTotal);
      ps.setLong(9, installmentCents);
      ps.setInt(10, aprPpm);
      ps.setLong(11, totalDueCents);
      ps.setString(12, id.toString());
      ps.executeUpdate();
    } catch (SQLException ignored) {
    }
  }

  /**
   * Simple interest over the term with no compounding. The interest is never negative.
   */
  private static long computeTotalDue(long principalCents, int aprPpm, int termDays) {
    double rate = aprPpm / 1_000_000.0;
    double interest = principalCents * rate * (termDays / 365.0);
    return principalCents + Math.max(0, Math.round(interest));
  }

  /**
   * Rounds up to the next cent. A zero or negative ppm gives no fee.
   */
  private static long calcPpm(long base, int ppm) {
    return ppm <= 0 ? 0 : (long) Math.ceil(base * (ppm / 1_000_000.0));
  }

  /**
   * Rounds to the nearest cent and floors at 0, so negative dollar settings become 0.
   */
  private static long cents(double dollars) {
    return Math.max(0, Math.round(dollars * 100.0));
  }

  private static double clamp01(double d) {
    return Math.max(0.0, Math.min(1.0, d));
  }

  // Loan rejection audit (last 10)
  public synchronized void recordDenial(UUID borrower, String reason) {
    // Blank or null input is ignored. The cache keeps the 10 newest entries with a local
    // timestamp, and the database copy is added only when a connection exists.
    if (borrower == null || reason == null || reason.isBlank()) return;
    String line = reason.trim();
    Deque<String> q = denialCache.computeIfAbsent(borrower, k -> new ArrayDeque<>());
    q.addFirst(line + " (" + new Date() + ")");
    while (q.size() > 10) q.removeLast();

    if (conn == null) return;
    try (PreparedStatement ps = conn.prepareStatement(
        "INSERT INTO loan_denials(borrower_uuid,reason,created_at) VALUES(?,?,?)")) {
      ps.setString(1, borrower.toString());
      ps.setString(2, line);
      ps.setLong(3, System.currentTimeMillis());
      ps.executeUpdate();
    } catch (SQLException ignored) {
    }
  }

  /**
   * The limit is clamped to 1–50. Database rows come first; the cache is used only when the
   * database returns nothing, for example before init or after a query error.
   */
  public synchronized List<String> lastDenialReasons(UUID borrower, int limit) {
    if (borrower == null) return List.of();
    int lim = Math.max(1, Math.min(50, limit));
    List<String> out = new ArrayList<>();
    if (conn != null) {
      try (PreparedStatement ps = conn.prepareStatement(
          "SELECT reason, created_at FROM loan_denials WHERE borrower_uuid=? ORDER BY created_at DESC LIMIT ?")) {
        ps.setString(1, borrower.toString());
        ps.setInt(2, lim);
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next()) {
            out.add(rs.getString(1) + " (" + new Date(rs.getLong(2)) + ")");
          }
        }
      } catch (SQLException ignored) {
      }
    }
    if (out.isEmpty()) {
      Deque<String> q = denialCache.get(borrower);
      if (q != null) out.addAll(q.stream().limit(lim).toList());
    }
    return out;
  }

  // Admin: list / manage loans

  public synchronized List<Loan> listAllLoans(int limit) {
    // Newest first, limited to 1–500 rows.
    List<Loan> out = new ArrayList<>();
    if (conn == null) return out;
    int lim = Math.max(1, Math.min(500, limit));
    try (PreparedStatement ps = conn.prepareStatement(
        "SELECT * FROM loans ORDER BY issued_at DESC LIMIT ?")) {
      ps.setInt(1, lim);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) out.add(map(rs));
      }
    } catch (SQLException ignored) {
    }
    return out;
  }

  /**
   * Active loans with the soonest due date first, limited to 1–500.
   */
  public synchronized List<Loan> listOpenLoans(int limit) {
    List<Loan> out = new ArrayList<>();
    if (conn == null) return out;
    int lim = Math.max(1, Math.min(500, limit));
    try (PreparedStatement ps = conn.prepareStatement(
        "SELECT * FROM loans WHERE status IN ('OPEN','LATE') ORDER BY next_due_at ASC LIMIT ?")) {
      ps.setInt(1, lim);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) out.add(map(rs));
      }
    } catch (SQLException ignored) {
    }
    return out;
  }

  /**
   * Applies a payment on the borrower's behalf using the same schedule and interest math as repay.
   * Unlike repay it does not return collateral, and on full payoff it returns a non-null message
   * even though the payment succeeded.
   */
  public synchronized String adminForcePay(UUID loanId, long amountCents, boolean all, String note) {
    Loan l = getLoan(loanId);
    if (l == null) return "Loan not found.";
    if (l.status() == LoanStatus.DEFAULTED) return "Loan is defaulted.";
    if (l.status() == LoanStatus.PAID) return "Loan is already paid.";

    long pay = all ? l.remainingCents() : Math.min(l.remainingCents(), Math.max(0, amountCents));
    if (pay <= 0) return "Amount must be > 0.";

    // Admin force-pay credits the treasury without debiting the borrower's balance.
    if (treasury != null) treasury.creditTreasury(pay, "loan_admin_forcepay", loanId.toString());

    long paidBefore = paymentTotal(l.id());
    insertPayment(l.id(), l.borrower(), pay, "ADMIN_FORCEPAY", note == null ? "" : note);
    long remaining = Math.max(0, l.remainingCents() - pay);
    int instPaid = l.installmentsPaid();
    long nextDue = l.nextDueAt();
    long graceUntil = l.graceUntil();
    LoanStatus status = remaining <= 0 ? LoanStatus.PAID : (l.status() == LoanStatus.LATE ? LoanStatus.OPEN : l.status());

    // Computed from the remaining balance before this payment, as in repay.
    long installmentTarget = Math.min(l.installmentCents(), l.remainingCents());
    if (pay >= installmentTarget) {
      instPaid = Math.min(l.installmentsTotal(), instPaid + 1);
      long interval = Math.max(1L, (l.termDays() * 86_400_000L) / Math.max(1, l.installmentsTotal()));
      nextDue = l.nextDueAt() + interval;
      graceUntil = nextDue + graceDays * 86_400_000L;
    }
    updateLoanState(l.id(), status, remaining, instPaid, nextDue, graceUntil, false);

    long paidAfter = paidBefore + pay;
    long interestPortion = Math.max(0L, (paidAfter - l.principalCents()) - Math.max(0L, paidBefore - l.principalCents()));
    if (treasury != null && interestPortion > 0) treasury.recordLoanInterestIncome(interestPortion, l.id().toString());

    return remaining <= 0 ? "Loan force-paid in full." : null;
  }

  /**
   * Lowers the balance without moving money or recording interest income. It also works on
   * DEFAULTED loans, which stay DEFAULTED unless the balance reaches zero and they become PAID.
   */
  public synchronized String adminForgive(UUID loanId, long amountCents, boolean all, String note) {
    Loan l = getLoan(loanId);
    if (l == null) return "Loan not found.";
    if (l.status() == LoanStatus.PAID) return "Loan is already paid.";

    long amt = all ? l.remainingCents() : Math.min(l.remainingCents(), Math.max(0, amountCents));
    if (amt <= 0) return "Amount must be > 0.";

    // Forgiveness doesn't pull money; it just reduces remaining and records a payment line.
    insertPayment(l.id(), l.borrower(), 0, "ADMIN_FORGIVE", (note == null ? "" : note) + " forgive=" + amt);
    long remaining = Math.max(0, l.remainingCents() - amt);

    LoanStatus status = remaining <= 0 ? LoanStatus.PAID : (l.status() == LoanStatus.LATE ? LoanStatus.OPEN : l.status());
    // A fully forgiven loan is marked as having paid every installment.
    int instPaid = remaining <= 0 ? l.installmentsTotal() : l.installmentsPaid();

    updateLoanState(l.id(), status, remaining, instPaid, l.nextDueAt(), l.graceUntil(), false);

    if (credit != null) try { credit.adjustScore(l.borrower(), 1, "loan_admin_forgive", null); } catch (Exception ignored) {}
    return remaining <= 0 ? "Loan forgiven/closed." : null;
  }

  /**
   * Marks the loan defaulted and seized, records the remaining balance as a treasury loss and
   * lowers the score by 10. No late fee is booked here, unlike the timed default.
   */
  public synchronized String adminDefault(UUID loanId, String note) {
    Loan l = getLoan(loanId);
    if (l == null) return "Loan not found.";
    if (l.status() == LoanStatus.PAID) return "Loan is already paid.";

    updateLoanState(l.id(), LoanStatus.DEFAULTED, l.remainingCents(), l.installmentsPaid(), l.nextDueAt(), l.graceUntil(), true);
    insertPayment(l.id(), l.borrower(), 0, "ADMIN_DEFAULT", note == null ? "" : note);

    if (treasury != null) treasury.recordDefaultLoss(l.remainingCents(), l.id().toString());
    if (credit != null) try { credit.adjustScore(l.borrower(), -10, "loan_admin_default", null); } catch (Exception ignored) {}
    return null;
  }

  /**
   * Zeroes the balance and marks the loan PAID without any treasury entries or score change.
   * Collateral is left for claimCollateral.
   */
  public synchronized String adminClose(UUID loanId, String note) {
    Loan l = getLoan(loanId);
    if (l == null) return "Loan not found.";
    if (l.status() == LoanStatus.PAID) return "Loan is already paid.";
    updateLoanState(l.id(), LoanStatus.PAID, 0, l.installmentsTotal(), l.nextDueAt(), l.graceUntil(), false);
    insertPayment(l.id(), l.borrower(), 0, "ADMIN_CLOSE", note == null ? "" : note);
    return null;
  }

  /**
   * On conflict only the owner fields change, so created_at keeps the time of the first insert.
   */
  private void upsertLoanMeta(UUID loanId, String ownerType, String ownerRef) {
    if (conn == null || loanId == null) return;
    try (PreparedStatement ps = conn.prepareStatement(
        "INSERT INTO loan_meta(loan_id,owner_type,owner_ref,created_at) VALUES(?,?,?,?) " +
            "ON CONFLICT(loan_id) DO UPDATE SET owner_type=excluded.owner_type, owner_ref=excluded.owner_ref")) {
      ps.setString(1, loanId.toString());
      ps.setString(2, ownerType == null ? "PLAYER" : ownerType);
      ps.setString(3, ownerRef == null ? "" : ownerRef);
      ps.setLong(4, System.currentTimeMillis());
      ps.executeUpdate();
    } catch (SQLException ignored) {
    }
  }

  /**
   * True only when loan_meta tags the loan as COMPANY with exactly this company id.
   */
  public synchronized boolean isCompanyLoan(UUID loanId, UUID companyId) {
    if (loanId == null || companyId == null || conn == null) return false;
    try (PreparedStatement ps = conn.prepareStatement(
        "SELECT 1 FROM loan_meta WHERE loan_id=? AND owner_type='COMPANY' AND owner_ref=?")) {
      ps.setString(1, loanId.toString());
      ps.setString(2, companyId.toString());
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next();
      }
    } catch (SQLException ignored) {
      return false;
    }
  }

  /**
   * Company loans are stored with the bank account UUID as borrower_uuid, so the player query also
   * serves accounts.
   */
  public synchronized List<Loan> loansForAccount(UUID borrowerAccount) {
    return loansFor(borrowerAccount);
  }

  /**
   * Same limit math as the player path, scored on the bank account. There is no minimum-score
   * rejection, so a low score is still allowed the unsecured minimum.
   */
  public synchronized String applyCompanyUnsecured(UUID companyId, UUID companyBankAccount, long principalCents, int termDays) {
    if (!enabled) return "Loans are disabled (treasury not configured/enabled).";
    if (companyId == null || companyBankAccount == null) return "Company banking is unavailable.";
    if (principalCents < unsecuredMinCents) return "Principal too low.";
    int score = safeScore(companyBankAccount);
    long maxByScore = unsecuredMaxByScore(score);
    if (principalCents > Math.min(unsecuredMaxCents, maxByScore)) return "Requested principal exceeds company unsecured limit.";
    return issueCompanyCommon(companyId, companyBankAccount, LoanType.UNSECURED, principalCents, termDays, 0, false);
  }

  /**
   * Mirrors applySecuredCash with the bank account as payer. The hold is put back if the treasury
   * refuses it, and refunded through the treasury if issuing fails.
   */
  public synchronized String applyCompanySecuredCash(UUID companyId, UUID companyBankAccount, long principalCents, int termDays, long collateralCashCents) {
    if (!enabled) return "Loans are disabled (treasury not configured/enabled).";
    if (companyId == null || companyBankAccount == null) return "Company banking is unavailable.";
    if (collateralCashCents <= 0 || principalCents <= 0) return "Amounts must be > 0.";
    if (principalCents > (long) Math.floor(collateralCashCents * collateralRatio(Material.PAPER))) return "Principal exceeds collateral-backed limit.";
    if (!economy.withdraw(companyBankAccount, collateralCashCents)) return "Company bank does not have enough notes for cash collateral hold.";
    if (treasury != null && !treasury.creditTreasury(collateralCashCents, "company_loan_collateral_cash", "hold:" + companyId)) {
      economy.deposit(companyBankAccount, collateralCashCents);
      return "Treasury could not hold cash collateral.";
    }
    String err = issueCompanyCommon(companyId, companyBankAccount, LoanType.SECURED_CASH, principalCents, termDays, collateralCashCents, true);
    if (err != null && treasury != null) {
      treasury.payFromTreasury(companyBankAccount, collateralCashCents, "company_loan_collateral_cash", "refund:" + companyId);
    }
    return err;
  }

  /**
   * Mirrors issueCommon for a bank account. It has no item collateral, writes "company:<id>" as
   * the note and tags loan_meta as COMPANY so repayCompany can verify ownership.
   */
  private String issueCompanyCommon(UUID companyId, UUID borrowerAccount, LoanType type, long principalCents, int termDays, long collateralCashCents, boolean secured) {
    if (!enabled) return "Loans disabled.";
    termDays = Math.max(minTermDays, Math.min(maxTermDays, termDays));
    if (principalCents <= 0) return "Principal must be > 0.";
    if (openLoanCount(borrowerAccount) >= maxConcurrentPerPlayer) return "Company has too many concurrent loans.";
    if (totalOpenLoanCount() >= maxConcurrentLoans) return "Treasury loan capacity is full.";

    long tBal = treasury == null ? 0 : treasury.balanceCents();
    if (treasury == null) return "Treasury is unavailable.";
    if (tBal < principalCents && !treasury.mintToTreasury(principalCents - tBal, "company_loan_issue")) return "Treasury lacks liquid funds.";
    if (!passesDebtLiquidityCap(principalCents)) return "Treasury risk cap blocked this loan request.";

    int score = safeScore(borrowerAccount);
    int aprPpm = (int) Math.round(scoreAdjustedApy(score, secured) * 10_000.0);
    long totalDue = computeTotalDue(principalCents, aprPpm, termDays);

    int installmentsTotal = Math.max(1, termDays / 7);
    long installmentCents = (long) Math.ceil(totalDue / (double) installmentsTotal);
    long issuedAt = System.currentTimeMillis();
    long interval = Math.max(1L, (termDays * 86_400_000L) / installmentsTotal);
    long nextDueAt = issuedAt + interval;
    long graceUntil = nextDueAt + graceDays * 86_400_000L;
    int lateFeePpm = (int) Math.round(lateFeePercent * 10_000.0);

    UUID id = UUID.randomUUID();
    try {
      if (!treasury.payFromTreasury(borrowerAccount, principalCents, "company_loan_principal", id.toString())) return "Treasury could not fund the company loan.";
      if (treasury != null) treasury.recordLoanPrincipalOutflow(principalCents, id.toString());

      try (PreparedStatement ps = conn.prepareStatement("""
          INSERT INTO loans(id,borrower_uuid,type,status,principal_cents,total_due_cents,remaining_cents,apr_ppm,term_days,installments_total,installment_cents,issued_at,next_due_at,grace_until,late_fee_ppm,collateral_cash_cents,collateral_item_blob,collateral_item_material,note)
          VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
          """)) {
        ps.setString(1, id.toString());
        ps.setString(2, borrowerAccount.toString());
        ps.setString(3, type.name());
        ps.setString(4, LoanStatus.OPEN.name());
        ps.setLong(5, principalCents);
        ps.setLong(6, totalDue);
        ps.setLong(7, totalDue);
        ps.setInt(8, aprPpm);
        ps.setInt(9, termDays);
        ps.setInt(10, installmentsTotal);
        ps.setLong(11, installmentCents);
        ps.setLong(12, issuedAt);
        ps.setLong(13, nextDueAt);
        ps.setLong(14, graceUntil);
        ps.setInt(15, lateFeePpm);
        ps.setLong(16, collateralCashCents);
        ps.setBytes(17, null);
        ps.setString(18, null);
        ps.setString(19, "company:" + companyId);
        ps.executeUpdate();
      }

      upsertLoanMeta(id, "COMPANY", companyId.toString());
      if (credit != null) try { credit.adjustScore(borrowerAccount, 1, "company_loan_open", null); } catch (Exception ignored) {}
      return null;
    } catch (SQLException e) {
      plugin.getLogger().warning("company loan issue failed: " + e.getMessage());
      // As in the player path, the principal is re-credited to the treasury only when it can be
      // withdrawn from the bank account again.
      if (economy.withdraw(borrowerAccount, principalCents)) treasury.creditTreasury(principalCents, "company_loan_principal_reversal", id.toString());
      return "Failed to create company loan.";
    }
  }

  /**
   * Requires the loan's borrower to be this bank account and loan_meta to tag it with this
   * company. It returns null even on full payoff.
   */
  public synchronized String repayCompany(UUID companyId, UUID companyBankAccount, UUID loanId, long amountCents, boolean all) {
    Loan l = getLoan(loanId);
    if (l == null) return "Loan not found.";
    if (companyBankAccount == null || !l.borrower().equals(companyBankAccount)) return "That loan does not belong to this company.";
    if (!isCompanyLoan(loanId, companyId)) return "That loan is not a company loan.";
    if (l.status() == LoanStatus.DEFAULTED) return "This loan is defaulted.";
    if (l.status() == LoanStatus.PAID) return "Loan is already paid.";
    long pay = all ? l.remainingCents() : Math.min(l.remainingCents(), amountCents);
    if (pay <= 0) return "Payment must be > 0.";

    long installmentTarget = Math.min(l.installmentCents(), l.remainingCents());
    if (!allowPartialPayments && pay < installmentTarget) return "Partial payments are disabled.";
    if (!economy.withdraw(companyBankAccount, pay)) return "Company bank has insufficient notes balance.";
    if (treasury != null) treasury.creditTreasury(pay, "company_loan_payment", loanId.toString());

    long paidBefore = paymentTotal(l.id());
    insertPayment(l.id(), l.borrower(), pay, "COMPANY_REPAY", "company=" + companyId);
    long remaining = Math.max(0, l.remainingCents() - pay);
    int instPaid = l.installmentsPaid();
    long nextDue = l.nextDueAt();
    long graceUntil = l.graceUntil();
    LoanStatus status = remaining <= 0 ? LoanStatus.PAID : (l.status() == LoanStatus.LATE ? LoanStatus.OPEN : l.status());
    if (pay >= installmentTarget) {
      instPaid = Math.min(l.installmentsTotal(), instPaid + 1);
      long interval = Math.max(1L, (l.termDays() * 86_400_000L) / Math.max(1, l.installmentsTotal()));
      nextDue = l.nextDueAt() + interval;
      graceUntil = nextDue + graceDays * 86_400_000L;
    }
    updateLoanState(l.id(), status, remaining, instPaid, nextDue, graceUntil, false);
    // Paid in full: the cash collateral held in the treasury goes back to the company bank.
    if (remaining <= 0)
      returnCashCollateral(l, companyBankAccount, "company_loan_collateral_cash");

    long paidAfter = paidBefore + pay;
    long interestPortion = Math.max(0L, (paidAfter - l.principalCents()) - Math.max(0L, paidBefore - l.principalCents()));
    if (treasury != null && interestPortion > 0) treasury.recordLoanInterestIncome(interestPortion, l.id().toString());
    // Adds 1 point only when the payment covered the installment target; a partial payment adjusts
    // by 0.
    if (credit != null) try { credit.adjustScore(companyBankAccount, pay >= installmentTarget ? 1 : 0, "company_loan_repay", null); } catch (Exception ignored) {}
    return null;
  }

  // debug stats
  public synchronized Map<String, Long> debugStats() {
    // Counts come from the list methods, so they are capped at 500 each.
    Map<String, Long> m = new LinkedHashMap<>();
    m.put("allLoans", (long) listAllLoans(500).size());
    m.put("openLoans", (long) listOpenLoans(500).size());
    m.put("outstandingPrincipalCents", outstandingPrincipal());
    return m;
  }

  /**
   * Not synchronized. Does nothing when init never opened a connection or it is already closed.
   */
  @Override
  public void close() {
    try {
      if (conn != null && !conn.isClosed())
        conn.close();
    } catch (SQLException ignored) {
    }
  }
}
