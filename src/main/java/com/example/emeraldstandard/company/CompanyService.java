/*
 * Keeps player-run companies in a SQLite file: their directors, their treasury of emeralds and
 * notes, a ledger of treasury moves, and director votes that switch on lender or bank status once
 * the vote passes and enough emeralds are collected. Voting and funding are separate steps. A
 * majority of yes votes makes a proposal passed by vote, and the emerald cost is then pulled from
 * online directors' inventories into escrow, either at once or by a repeating task. When funding
 * is complete, the escrow moves into the company's emerald balance. Notes live in EconomyService
 * under each company's bank account id, and loans go through LoanService. All public methods lock
 * on the service, so the database connection and inventory edits are never used by two callers at
 * once.
 */
package com.example.emeraldstandard.company;

import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.loan.LoanService;
import com.example.emeraldstandard.notify.NotificationService;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/**
 * Must have init() called before any other method, because every query uses conn, which init()
 * opens. notifications and loanService are optional collaborators set after construction and
 * checked for null where they are used.
 */
public final class CompanyService implements AutoCloseable {
    private final Plugin plugin;
    private final EconomyService economy;
    /**
     * Single SQLite connection shared by every method. Mostly autocommit, with one manual
     * transaction in createLtd.
     */
    private Connection conn;
    private NotificationService notifications;
    private LoanService loanService;

    /**
     * One row of the companies table. bankAccount is the account id used with EconomyService for
     * the notes balance. lenderAgency and bank are the status flags that proposals turn on.
     */
    public record Company(UUID id, String name, UUID owner, UUID bankAccount, boolean lenderAgency, boolean bank, long createdAt) {}
    /**
     * One company_proposals row. kind is "LENDER" or "BANK" after normalizeKind. status is one of
     * the strings written by this class: OPEN, PASSED, FAILED or CANCELLED.
     */
    public record Proposal(UUID id, UUID companyId, String kind, UUID proposer, int costEmeralds, long createdAt, String status) {}
    /**
     * One director's line in a status view. onlineEmeralds is 0 when the director is offline, and
     * vote is "YES", "NO" or "-" when no vote is recorded.
     */
    public record ProposalDirectorFunding(UUID director, String directorName, boolean online, int onlineEmeralds, int escrowedEmeralds, String vote) {}
    /**
     * Snapshot built by proposalStatusView. The counts are read once and do not track later
     * changes.
     */
    public record ProposalStatusView(
            Company company,
            Proposal proposal,
            int yesVotes,
            int noVotes,
            int directors,
            int majorityRequired,
            int costEmeralds,
            int escrowedEmeralds,
            int remainingEmeralds,
            int onlineActiveDirectorEmeralds,
            List<ProposalDirectorFunding> directorsBreakdown
    ) {}
    /**
     * notesCents comes from EconomyService and emeralds from company_bank_balances. Both are
     * clamped to zero or more.
     */
    public record BankBalanceView(long notesCents, int emeralds) {}

    public CompanyService(Plugin plugin, EconomyService economy) {
        this.plugin = plugin;
        this.economy = economy;
    }

    public void setNotifications(NotificationService notifications) {
        this.notifications = notifications;
    }

    public void setLoanService(LoanService loanService) {
        this.loanService = loanService;
    }

    /**
     * Creates the data folder if needed and opens company.db. Then it creates every table and
     * index with IF NOT EXISTS, so calling it again on an existing file keeps the data.
     */
    public void init() throws SQLException {
        File f = new File(plugin.getDataFolder(), "company.db");
        f.getParentFile().mkdirs();
        this.conn = DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath());
        try (Statement st = this.conn.createStatement()) {
            // Write-ahead logging lets readers and the writer work without blocking each other on
            // the file.
            st.executeUpdate("PRAGMA journal_mode=WAL;");
            st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS companies (
                    id TEXT PRIMARY KEY,
                    name TEXT NOT NULL UNIQUE,
                    owner_uuid TEXT NOT NULL,
                    bank_account_uuid TEXT NOT NULL,
                    is_lender_agency INTEGER NOT NULL DEFAULT 0,
                    is_bank INTEGER NOT NULL DEFAULT 0,
                    created_at INTEGER NOT NULL
                );
            """);
            st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS company_directors (
                    company_id TEXT NOT NULL,
                    player_uuid TEXT NOT NULL,
                    added_at INTEGER NOT NULL,
                    PRIMARY KEY(company_id, player_uuid)
                );
            """);
            st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS company_proposals (
                    id TEXT PRIMARY KEY,
                    company_id TEXT NOT NULL,
                    kind TEXT NOT NULL, -- LENDER|BANK
                    proposer_uuid TEXT NOT NULL,
                    cost_emeralds INTEGER NOT NULL,
                    status TEXT NOT NULL DEFAULT 'OPEN', -- OPEN|PASSED|FAILED|CANCELLED
                    created_at INTEGER NOT NULL,
                    resolved_at INTEGER
                );
            """);
            st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS company_votes (
                    proposal_id TEXT NOT NULL,
                    voter_uuid TEXT NOT NULL,
                    vote INTEGER NOT NULL, -- 1 yes, 0 no
                    created_at INTEGER NOT NULL,
                    PRIMARY KEY(proposal_id, voter_uuid)
                );
            """);
            // Escrow holds emeralds already taken from a director for a passed but not yet
            // finalized proposal, one accumulating row per director.
            st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS company_proposal_escrow (
                    proposal_id TEXT NOT NULL,
                    director_uuid TEXT NOT NULL,
                    emeralds INTEGER NOT NULL,
                    updated_at INTEGER NOT NULL,
                    PRIMARY KEY(proposal_id, director_uuid)
                );
            """);
            // Refunds owed to players who were offline when a proposal was cancelled, summed per
            // player until claimQueuedRefunds pays them out.
            st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS company_refund_queue (
                    player_uuid TEXT PRIMARY KEY,
                    emeralds INTEGER NOT NULL DEFAULT 0,
                    updated_at INTEGER NOT NULL
                );
            """);
            st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS company_bank_balances (
                    company_id TEXT PRIMARY KEY,
                    emeralds INTEGER NOT NULL DEFAULT 0,
                    updated_at INTEGER NOT NULL
                );
            """);
            st.executeUpdate("""
                CREATE TABLE IF NOT EXISTS company_bank_ledger (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    company_id TEXT NOT NULL,
                    ts INTEGER NOT NULL,
                    kind TEXT NOT NULL,
                    emeralds INTEGER NOT NULL DEFAULT 0,
                    notes_cents INTEGER NOT NULL DEFAULT 0,
                    actor_uuid TEXT NOT NULL DEFAULT '',
                    ref TEXT NOT NULL DEFAULT '',
                    note TEXT NOT NULL DEFAULT ''
                );
            """);
            // Serves bankLedger, which filters by company_id and orders by ts.
            st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_company_bank_ledger_company_ts ON company_bank_ledger(company_id, ts);");
        }
    }

    /**
     * Delay and period are both 600 ticks, so the first run comes one interval after startup.
     * Bukkit runs timer tasks on the main server thread, which is why processPendingFunding can
     * touch inventories.
     */
    public void startTasks() {
        // Background funding attempt every 30s
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::processPendingFunding, 20L * 30L, 20L * 30L);
    }

    // -----------------------
    // Company CRUD
    // -----------------------

    public synchronized String createLtd(Player creator, String rawName) {
        // normalizeName strips spaces and symbols before the length and uniqueness checks, so
        // "Acme Co!" and "Acme_Co" count as the same name.
        String name = normalizeName(rawName);
        if (name == null) return "Invalid company name (3-32 chars, letters/numbers/_/-).";
        if (findByName(name) != null) return "A company with that name already exists.";

        // removeEmeralds may take fewer than asked. A player holding 10 emeralds loses 10, and
        // those 10 are handed back below.
        int paid = removeEmeralds(creator, 15);
        if (paid < 15) {
            // Give back a partial payment.
            if (paid > 0) creator.getInventory().addItem(new ItemStack(Material.EMERALD, paid));
            return "Creating a Ltd costs 15 emeralds in inventory.";
        }
        UUID id = UUID.randomUUID();
        UUID bank = UUID.randomUUID(); // company bank account in EconomyService
        long now = System.currentTimeMillis();
        try {
            // The company row, the owner's director row, the zero emerald balance and the CREATE
            // ledger entry are written as one unit. A failure in any of them rolls back all four.
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO companies(id,name,owner_uuid,bank_account_uuid,created_at) VALUES(?,?,?,?,?)")) {
                ps.setString(1, id.toString());
                ps.setString(2, name);
                ps.setString(3, creator.getUniqueId().toString());
                ps.setString(4, bank.toString());
                ps.setLong(5, now);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO company_directors(company_id,player_uuid,added_at) VALUES(?,?,?)")) {
                ps.setString(1, id.toString());
                ps.setString(2, creator.getUniqueId().toString());
                ps.setLong(3, now);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT OR IGNORE INTO company_bank_balances(company_id,emeralds,updated_at) VALUES(?,?,?)")) {
                ps.setString(1, id.toString());
                ps.setInt(2, 0);
                ps.setLong(3, now);
                ps.executeUpdate();
            }
            // logBank uses the same connection, so this ledger insert is part of the open
            // transaction and is committed or rolled back with the rows above.
            logBank(id, "CREATE", 0, 0, creator.getUniqueId(), "create", "Ltd creation");
            conn.commit();
            conn.setAutoCommit(true);
            // Called only after commit, so the notes account is set up only for a company that
            // really exists.
            economy.ensure(bank);
            return null;
        } catch (SQLException e) {
            try {
                // Autocommit is switched back on even after a rollback, because every other method
                // in this class depends on it.
                conn.rollback();
                conn.setAutoCommit(true);
            } catch (SQLException ignored) {}
            // Refund creation emeralds on failure.
            creator.getInventory().addItem(new ItemStack(Material.EMERALD, 15));
            return "Failed to create company.";
        }
    }

    /**
     * The lookup uses the normalized form, so callers may pass raw user input. Compared with
     * SQLite's default binary collation, this is case-sensitive.
     */
    public synchronized Company findByName(String rawName) {
        String name = normalizeName(rawName);
        if (name == null) return null;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id,name,owner_uuid,bank_account_uuid,is_lender_agency,is_bank,created_at FROM companies WHERE name=?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return new Company(
                        UUID.fromString(rs.getString(1)),
                        rs.getString(2),
                        UUID.fromString(rs.getString(3)),
                        UUID.fromString(rs.getString(4)),
                        rs.getInt(5) != 0,
                        rs.getInt(6) != 0,
                        rs.getLong(7)
                );
            }
        } catch (SQLException e) { return null; }
    }

    /**
     * Reads by primary key. Used where a proposal or id already identifies the company.
     */
    private synchronized Company byId(UUID id) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id,name,owner_uuid,bank_account_uuid,is_lender_agency,is_bank,created_at FROM companies WHERE id=?")) {
            ps.setString(1, id.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return new Company(
                        UUID.fromString(rs.getString(1)),
                        rs.getString(2),
                        UUID.fromString(rs.getString(3)),
                        UUID.fromString(rs.getString(4)),
                        rs.getInt(5) != 0,
                        rs.getInt(6) != 0,
                        rs.getLong(7)
                );
            }
        } catch (SQLException e) { return null; }
    }

    /**
     * Returns an empty list if the query fails, not an exception.
     */
    public synchronized List<String> listCompanyNames() {
        List<String> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT name FROM companies ORDER BY name ASC");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) out.add(rs.getString(1));
        } catch (SQLException ignored) {}
        return out;
    }

    /**
     * Name-based overload. Returns null when the company is not found.
     */
    public synchronized BankBalanceView bankBalance(String companyName) {
        Company c = findByName(companyName);
        if (c == null) return null;
        return bankBalance(c);
    }

    public synchronized BankBalanceView bankBalance(UUID companyId) {
        Company c = byId(companyId);
        if (c == null) return null;
        return bankBalance(c);
    }

    /**
     * Reads the notes from EconomyService after ensure on the bank account. A company without a
     * company_bank_balances row reports 0 emeralds.
     */
    public synchronized BankBalanceView bankBalance(Company c) {
        if (c == null) return null;
        economy.ensure(c.bankAccount());
        long notes = Math.max(0L, economy.getBalanceCents(c.bankAccount()));
        int emeralds = 0;
        try (PreparedStatement ps = conn.prepareStatement("SELECT emeralds FROM company_bank_balances WHERE company_id=?")) {
            ps.setString(1, c.id().toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) emeralds = Math.max(0, rs.getInt(1));
            }
        } catch (SQLException ignored) {}
        return new BankBalanceView(notes, emeralds);
    }

    /**
     * Upsert that adds to an existing balance or creates the row. With 40 stored and 60 credited,
     * the row becomes 100. A null id or a non-positive amount does nothing.
     */
    private void creditCompanyBankEmeralds(UUID companyId, int emeralds) {
        if (companyId == null || emeralds <= 0) return;
        try (PreparedStatement ps = conn.prepareStatement("""
                INSERT INTO company_bank_balances(company_id,emeralds,updated_at) VALUES(?,?,?)
                ON CONFLICT(company_id) DO UPDATE SET emeralds=company_bank_balances.emeralds + excluded.emeralds, updated_at=excluded.updated_at
                """)) {
            ps.setString(1, companyId.toString());
            ps.setInt(2, emeralds);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException ignored) {}
    }

    // -----------------------
    // Directors
    // -----------------------

    public synchronized List<UUID> directors(UUID companyId) {
        List<UUID> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT player_uuid FROM company_directors WHERE company_id=? ORDER BY added_at ASC")) {
            ps.setString(1, companyId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.add(UUID.fromString(rs.getString(1)));
            }
        } catch (SQLException ignored) {}
        return out;
    }

    /**
     * A failed query counts as not a director.
     */
    public synchronized boolean isDirector(UUID companyId, UUID player) {
        try (PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM company_directors WHERE company_id=? AND player_uuid=?")) {
            ps.setString(1, companyId.toString());
            ps.setString(2, player.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) { return false; }
    }

    /**
     * INSERT OR IGNORE makes re-adding an existing director a silent success.
     */
    public synchronized String addDirector(Player actor, String companyName, OfflinePlayer target) {
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        if (!c.owner().equals(actor.getUniqueId()) && !actor.isOp()) return "Only owner (or OP) can add directors.";
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR IGNORE INTO company_directors(company_id,player_uuid,added_at) VALUES(?,?,?)")) {
            ps.setString(1, c.id().toString());
            ps.setString(2, target.getUniqueId().toString());
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
            return null;
        } catch (SQLException e) {
            return "Failed to add director.";
        }
    }

    public synchronized String removeDirector(Player actor, String companyName, OfflinePlayer target) {
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        if (!c.owner().equals(actor.getUniqueId()) && !actor.isOp()) return "Only owner (or OP) can remove directors.";
        // The owner must always stay a director. Without this check, the owner could lose voting
        // and banking rights on their own company.
        if (c.owner().equals(target.getUniqueId())) return "Cannot remove owner as director.";
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM company_directors WHERE company_id=? AND player_uuid=?")) {
            ps.setString(1, c.id().toString());
            ps.setString(2, target.getUniqueId().toString());
            // Zero changed rows means the target was not a director, which is reported instead of
            // claiming success.
            if (ps.executeUpdate() == 0) return "That player is not a director.";
            return null;
        } catch (SQLException e) {
            return "Failed to remove director.";
        }
    }

    // -----------------------
    // Proposal / voting / financing
    // -----------------------

    public synchronized String propose(Player proposer, String companyName, String rawKind) {
        claimQueuedRefunds(proposer);
        String kind = normalizeKind(rawKind);
        if (kind == null) return "Kind must be lender or bank.";
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        if (!isDirector(c.id(), proposer.getUniqueId()) && !proposer.isOp()) return "Only directors can propose.";

        // A flag that is already set cannot be proposed again, because finalizeProposalPaid only
        // ever sets flags to 1.
        if ((kind.equals("LENDER") && c.lenderAgency()) || (kind.equals("BANK") && c.bank())) {
            return "Status already enabled.";
        }
        // Only one OPEN proposal per company and kind, so votes and escrow always point at a
        // single proposal.
        if (openProposal(c.id(), kind) != null) return "There is already an open proposal for this action.";

        // Cost is fixed per kind: 100 emeralds for LENDER, 1000 for BANK.
        int cost = kind.equals("LENDER") ? 100 : 1000;
        UUID pid = UUID.randomUUID();
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO company_proposals(id,company_id,kind,proposer_uuid,cost_emeralds,status,created_at) VALUES(?,?,?,?,?,'OPEN',?)")) {
            ps.setString(1, pid.toString());
            ps.setString(2, c.id().toString());
            ps.setString(3, kind);
            ps.setString(4, proposer.getUniqueId().toString());
            ps.setInt(5, cost);
            ps.setLong(6, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            return "Failed to create proposal.";
        }

        // proposer automatically votes yes
        return castVote(proposer, companyName, rawKind, true);
    }

    /**
     * OP players who are not directors can also vote. Their rows are counted in voteCounts, while
     * the majority is still based only on the number of directors.
     */
    public synchronized String castVote(Player voter, String companyName, String rawKind, boolean yes) {
        claimQueuedRefunds(voter);
        String kind = normalizeKind(rawKind);
        if (kind == null) return "Kind must be lender or bank.";
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        if (!isDirector(c.id(), voter.getUniqueId()) && !voter.isOp()) return "Only directors can vote.";
        Proposal p = openProposal(c.id(), kind);
        if (p == null) return "No open proposal for that action.";

        // The upsert keys on proposal and voter, so voting again replaces the earlier choice and
        // does not add a second vote.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO company_votes(proposal_id,voter_uuid,vote,created_at) VALUES(?,?,?,?) " +
                        "ON CONFLICT(proposal_id,voter_uuid) DO UPDATE SET vote=excluded.vote, created_at=excluded.created_at")) {
            ps.setString(1, p.id().toString());
            ps.setString(2, voter.getUniqueId().toString());
            ps.setInt(3, yes ? 1 : 0);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            return "Failed to record vote.";
        }

        // Voter is passed on so resolveIfDecided can tell them directly when funding is short.
        resolveIfDecided(p.id(), voter);
        return null;
    }

    /**
     * Only an OPEN proposal can be cancelled. Passed or failed ones are not found by openProposal.
     */
    public synchronized String cancelProposal(Player proposer, String companyName, String rawKind) {
        claimQueuedRefunds(proposer);
        String kind = normalizeKind(rawKind);
        if (kind == null) return "Kind must be lender or bank.";
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        Proposal p = openProposal(c.id(), kind);
        if (p == null) return "No open proposal for that action.";
        if (!p.proposer().equals(proposer.getUniqueId()) && !proposer.isOp()) {
            return "Only the proposing director (or OP) can cancel.";
        }

        // Escrow is returned before the status changes, so emeralds taken from directors are given
        // back or queued whenever a proposal is cancelled.
        refundEscrowForProposal(p.id());
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE company_proposals SET status='CANCELLED', resolved_at=? WHERE id=? AND status='OPEN'")) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setString(2, p.id().toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            return "Failed to cancel proposal.";
        }
        // The proposer is left out of the broadcast. They get the return value of this method
        // instead.
        broadcastCompany(c.id(), "[ES] Proposal " + p.kind() + " was cancelled. Escrowed emeralds were refunded (or queued).", p.proposer());
        return null;
    }

    /**
     * Newest OPEN proposal for the company and kind, or null. Ordering by created_at DESC picks
     * the latest if more than one is ever open.
     */
    public synchronized Proposal openProposal(UUID companyId, String kind) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id,company_id,kind,proposer_uuid,cost_emeralds,created_at,status FROM company_proposals " +
                        "WHERE company_id=? AND kind=? AND status='OPEN' ORDER BY created_at DESC LIMIT 1")) {
            ps.setString(1, companyId.toString());
            ps.setString(2, kind);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return new Proposal(UUID.fromString(rs.getString(1)), UUID.fromString(rs.getString(2)),
                        rs.getString(3), UUID.fromString(rs.getString(4)), rs.getInt(5), rs.getLong(6), rs.getString(7));
            }
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Seeded with zeros so a proposal with no votes, or with only one side voted, still returns
     * both keys. Any nonzero vote value is counted as yes.
     */
    public synchronized Map<String,Integer> voteCounts(UUID proposalId) {
        Map<String,Integer> m = new LinkedHashMap<>();
        m.put("yes", 0); m.put("no", 0);
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT vote, COUNT(*) FROM company_votes WHERE proposal_id=? GROUP BY vote")) {
            ps.setString(1, proposalId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    m.put(rs.getInt(1) != 0 ? "yes" : "no", rs.getInt(2));
                }
            }
        } catch (SQLException ignored) {}
        return m;
    }

    /**
     * COALESCE turns the SUM of no rows into 0, so a proposal with no escrow yields 0 instead of
     * SQL NULL.
     */
    public synchronized int escrowedEmeralds(UUID proposalId) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COALESCE(SUM(emeralds),0) FROM company_proposal_escrow WHERE proposal_id=?")) {
            ps.setString(1, proposalId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return Math.max(0, rs.getInt(1));
            }
        } catch (SQLException ignored) {}
        return 0;
    }

    /**
     * With cost 100 and 30 escrowed, this returns "funding=30/100 emeralds (need 70)". When fully
     * funded, the need part is left off.
     */
    public synchronized String proposalFundingSummary(Proposal p) {
        if (p == null) return "";
        int escrow = escrowedEmeralds(p.id());
        int need = Math.max(0, p.costEmeralds() - escrow);
        return "funding=" + escrow + "/" + p.costEmeralds() + " emeralds" + (need > 0 ? " (need " + need + ")" : "");
    }

    /**
     * Returns null when the kind, the company or the open proposal is missing, so callers can show
     * one "nothing to show" message.
     */
    public synchronized ProposalStatusView proposalStatusView(String companyName, String rawKind) {
        String kind = normalizeKind(rawKind);
        if (kind == null) return null;
        Company c = findByName(companyName);
        if (c == null) return null;
        Proposal p = openProposal(c.id(), kind);
        if (p == null) return null;
        return proposalStatusView(p);
    }

    public synchronized ProposalStatusView proposalStatusView(Proposal p) {
        if (p == null) return null;
        Company c = byId(p.companyId());
        if (c == null) return null;
        // Reads the directors, vote totals, per-director escrow and per-director votes as separate
        // queries, then merges them per director below.
        List<UUID> dirs = directors(c.id());
        Map<String, Integer> votes = voteCounts(p.id());
        Map<UUID, Integer> esc = escrowByDirector(p.id());
        Map<UUID, Integer> voteByDirector = votesByDirector(p.id());

        List<ProposalDirectorFunding> rows = new ArrayList<>();
        int onlinePool = 0;
        for (UUID d : dirs) {
            Player pl = Bukkit.getPlayer(d);
            boolean online = pl != null && pl.isOnline();
            // Offline directors show 0, because only loaded inventories can be counted. onlinePool
            // is therefore what funding could take right now.
            int invEmeralds = online ? countEmeralds(pl) : 0;
            if (online) onlinePool += invEmeralds;
            Integer v = voteByDirector.get(d);
            String vote = v == null ? "-" : (v != 0 ? "YES" : "NO");
            rows.add(new ProposalDirectorFunding(
                    d,
                    prettyPlayer(d),
                    online,
                    invEmeralds,
                    Math.max(0, esc.getOrDefault(d, 0)),
                    vote
            ));
        }
        // Sorted by display name, ignoring case, for output. The added_at order from directors()
        // is not kept.
        rows.sort(Comparator.comparing(ProposalDirectorFunding::directorName, String.CASE_INSENSITIVE_ORDER));

        // Summed over the listed directors only, so escrow held by someone no longer a director is
        // not part of this total, unlike escrowedEmeralds.
        int escrowed = rows.stream().mapToInt(ProposalDirectorFunding::escrowedEmeralds).sum();
        int remaining = Math.max(0, p.costEmeralds() - escrowed);
        // Same majority rule as resolveIfDecided. Four directors need 3, three need 2, and zero
        // directors still need 1.
        int majority = (Math.max(1, dirs.size()) / 2) + 1;
        return new ProposalStatusView(
                c,
                p,
                votes.getOrDefault("yes", 0),
                votes.getOrDefault("no", 0),
                dirs.size(),
                majority,
                p.costEmeralds(),
                escrowed,
                remaining,
                onlinePool,
                rows
        );
    }

    /**
     * Per-director escrow with negatives clamped to 0. Directors without a row are absent from the
     * map.
     */
    private Map<UUID, Integer> escrowByDirector(UUID proposalId) {
        Map<UUID, Integer> out = new HashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT director_uuid, emeralds FROM company_proposal_escrow WHERE proposal_id=?")) {
            ps.setString(1, proposalId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.put(UUID.fromString(rs.getString(1)), Math.max(0, rs.getInt(2)));
                }
            }
        } catch (SQLException ignored) {}
        return out;
    }

    /**
     * Raw vote values per voter (1 yes, 0 no), including non-director voters such as OPs.
     */
    private Map<UUID, Integer> votesByDirector(UUID proposalId) {
        Map<UUID, Integer> out = new HashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT voter_uuid, vote FROM company_votes WHERE proposal_id=?")) {
            ps.setString(1, proposalId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.put(UUID.fromString(rs.getString(1)), rs.getInt(2));
            }
        } catch (SQLException ignored) {}
        return out;
    }

    /**
     * Gives the whole queued amount, drops whatever does not fit in the inventory at the player's
     * feet, and then deletes the queue row. Returns the number of emeralds paid, or 0 when nothing
     * was queued or the read failed.
     */
    public synchronized int claimQueuedRefunds(Player p) {
        if (p == null) return 0;
        int amt = 0;
        try (PreparedStatement sel = conn.prepareStatement("SELECT emeralds FROM company_refund_queue WHERE player_uuid=?")) {
            sel.setString(1, p.getUniqueId().toString());
            try (ResultSet rs = sel.executeQuery()) {
                if (rs.next()) amt = Math.max(0, rs.getInt(1));
            }
        } catch (SQLException ignored) {}
        if (amt <= 0) return 0;
        // addItem returns the stacks that did not fit. Dropping them means the full amount always
        // leaves the queue.
        p.getInventory().addItem(new ItemStack(Material.EMERALD, amt)).values().forEach(rem -> p.getWorld().dropItemNaturally(p.getLocation(), rem));
        try (PreparedStatement del = conn.prepareStatement("DELETE FROM company_refund_queue WHERE player_uuid=?")) {
            del.setString(1, p.getUniqueId().toString());
            del.executeUpdate();
        } catch (SQLException ignored) {}
        p.sendMessage("[ES] You received " + amt + " emerald(s) refunded from a cancelled company proposal.");
        return amt;
    }

    /**
     * Loads a proposal whatever its status, unlike openProposal.
     */
    private Proposal proposalById(UUID id) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id,company_id,kind,proposer_uuid,cost_emeralds,created_at,status FROM company_proposals WHERE id=?")) {
            ps.setString(1, id.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return new Proposal(UUID.fromString(rs.getString(1)), UUID.fromString(rs.getString(2)),
                        rs.getString(3), UUID.fromString(rs.getString(4)), rs.getInt(5), rs.getLong(6), rs.getString(7));
            }
        } catch (SQLException e) { return null; }
    }

    /**
     * Decides a proposal once either side reaches a majority of the current director count. No
     * comes first and marks it FAILED. Otherwise a yes majority tries to fund from escrow plus
     * online inventories, and the proposal stays OPEN and pending if the emeralds are not there
     * yet.
     */
    private void resolveIfDecided(UUID proposalId, Player actingPlayer) {
        Proposal p = proposalById(proposalId);
        // Returns early for proposals already resolved, so repeated votes after the decision
        // change nothing.
        if (p == null || !"OPEN".equalsIgnoreCase(p.status())) return;
        Company c = byId(p.companyId());
        if (c == null) return;
        int dirs = Math.max(1, directors(c.id()).size());
        int needVotes = (dirs / 2) + 1; // active director majority
        Map<String,Integer> vc = voteCounts(p.id());
        int yes = vc.getOrDefault("yes", 0);
        int no = vc.getOrDefault("no", 0);

        // Neither side has a majority yet. With 5 directors, 2 yes and 2 no stays open, because 3
        // are needed.
        if (yes < needVotes && no < needVotes) return;

        // Checked before yes, so if both sides somehow reach the threshold, the proposal fails.
        if (no >= needVotes) {
            try (PreparedStatement ps = conn.prepareStatement("UPDATE company_proposals SET status='FAILED', resolved_at=? WHERE id=?")) {
                ps.setLong(1, System.currentTimeMillis());
                ps.setString(2, p.id().toString());
                ps.executeUpdate();
            } catch (SQLException ignored) {}
            return;
        }

        // passed by vote -> attempt funding from escrow + currently online directors' inventories
        boolean funded = attemptFundFromOnlineDirectors(p, c);
        // A passed proposal that cannot be funded stays OPEN. processPendingFunding retries it
        // every cycle until the online directors can cover the rest.
        if (!funded) {
            int esc = escrowedEmeralds(p.id());
            int need = Math.max(0, p.costEmeralds() - esc);
            String msg = "Proposal passed by vote but the active directors online do not have enough emeralds yet ("
                    + esc + "/" + p.costEmeralds() + "). It remains pending. Need " + need + " more emeralds online.";
            if (actingPlayer != null) actingPlayer.sendMessage(msg);
            // The acting player already got the message above, so they are left out of the
            // broadcast.
            broadcastCompany(c.id(), "[ES] " + msg, actingPlayer == null ? null : actingPlayer.getUniqueId());
            return;
        }
        finalizeProposalPaid(p, c);
    }

    /**
     * All-or-nothing check, then collect. The first pass sums the emeralds of online directors,
     * and nothing is taken unless they cover the shortfall. Example: cost 100 with 30 escrowed
     * gives need 70. With A holding 50 and B holding 40, 90 is enough. A gives 50 and B gives 20,
     * each added to their own escrow row.
     */
    private boolean attemptFundFromOnlineDirectors(Proposal p, Company c) {
        int escrow = escrowedEmeralds(p.id());
        int need = Math.max(0, p.costEmeralds() - escrow);
        // Escrow already covers the cost, so the proposal can be finalized without touching
        // inventories.
        if (need <= 0) return true;

        List<UUID> directors = directors(c.id());
        int totalOnlineEmeralds = 0;
        for (UUID d : directors) {
            Player pl = Bukkit.getPlayer(d);
            if (pl != null && pl.isOnline()) totalOnlineEmeralds += countEmeralds(pl);
        }
        if (totalOnlineEmeralds < need) return false;

        int remaining = need;
        for (UUID d : directors) {
            if (remaining <= 0) break;
            Player pl = Bukkit.getPlayer(d);
            if (pl == null || !pl.isOnline()) continue;
            // Counts again instead of reusing the first pass, so the amount taken matches the
            // inventory as it is now.
            int take = Math.min(remaining, countEmeralds(pl));
            if (take <= 0) continue;
            int removed = removeEmeralds(pl, take);
            if (removed > 0) {
                upsertEscrow(p.id(), d, removed);
                remaining -= removed;
            }
        }
        // True only when the full shortfall was moved into escrow.
        return remaining <= 0;
    }

    /**
     * Runs only once funding is complete. The escrow total must be read and credited before the
     * escrow rows are deleted, or the emeralds would simply vanish.
     */
    private void finalizeProposalPaid(Proposal p, Company c) {
        // clear escrow, apply status, and notify directors.
        int fundedEmeralds = escrowedEmeralds(p.id());
        if (fundedEmeralds > 0) {
            // Fees stay in company treasury as emeralds.
            creditCompanyBankEmeralds(c.id(), fundedEmeralds);
            logBank(c.id(), "PROPOSAL_FUND", fundedEmeralds, 0, p.proposer(), p.kind(), "Proposal funding deposited");
        }
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM company_proposal_escrow WHERE proposal_id=?")) {
            ps.setString(1, p.id().toString());
            ps.executeUpdate();
        } catch (SQLException ignored) {}

        // The CASE expressions set only the flag that matches the kind and keep the other flag as
        // it is. The kind is bound twice because each placeholder takes its own value.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE companies SET is_lender_agency = CASE WHEN ?='LENDER' THEN 1 ELSE is_lender_agency END, " +
                        "is_bank = CASE WHEN ?='BANK' THEN 1 ELSE is_bank END WHERE id=?")) {
            ps.setString(1, p.kind());
            ps.setString(2, p.kind());
            ps.setString(3, c.id().toString());
            ps.executeUpdate();
        } catch (SQLException ignored) {}

        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE company_proposals SET status='PASSED', resolved_at=? WHERE id=?")) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setString(2, p.id().toString());
            ps.executeUpdate();
        } catch (SQLException ignored) {}

        String msg = "[ES] Proposal " + p.kind() + " funding now sufficient; proposal passed and was funded ("
                + p.costEmeralds() + " emeralds). Deposited to company bank.";
        broadcastCompany(c.id(), msg, null);
        try {
            // Notification failures are caught so they cannot undo a proposal that is already
            // marked passed.
            if (notifications != null) notifications.players(directors(c.id()), "proposalFundingSufficient", msg);
        } catch (Exception ignored) {}
    }

    /**
     * Timer entry point. It locks on the service itself because the scheduler calls it outside the
     * synchronized public methods. It handles at most the 50 oldest OPEN proposals per run.
     */
    private void processPendingFunding() {
        synchronized (this) {
            try (PreparedStatement ps = conn.prepareStatement("SELECT id FROM company_proposals WHERE status='OPEN' ORDER BY created_at ASC LIMIT 50");
                 ResultSet rs = ps.executeQuery()) {
                // Each proposal is reloaded by id inside the loop, while the outer result set
                // stays open on the same connection.
                while (rs.next()) {
                    UUID pid = UUID.fromString(rs.getString(1));
                    Proposal p = proposalById(pid);
                    if (p == null) continue;
                    Company c = byId(p.companyId());
                    if (c == null) continue;
                    // only vote-passed proposals should auto-fund
                    int dirs = Math.max(1, directors(c.id()).size());
                    int needVotes = (dirs / 2) + 1;
                    Map<String,Integer> vc = voteCounts(p.id());
                    // Only a yes majority triggers funding here. No votes and failure are handled
                    // only when a vote is cast.
                    if (vc.getOrDefault("yes",0) >= needVotes) {
                        if (attemptFundFromOnlineDirectors(p, c)) {
                            finalizeProposalPaid(p, c);
                        }
                    }
                }
            } catch (SQLException ignored) {}
        }
    }

    /**
     * Adds to a director's escrow for the proposal. With 20 held and 15 more taken, the row
     * becomes 35.
     */
    private void upsertEscrow(UUID proposalId, UUID directorId, int emeralds) {
        if (emeralds <= 0) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO company_proposal_escrow(proposal_id,director_uuid,emeralds,updated_at) VALUES(?,?,?,?) " +
                        "ON CONFLICT(proposal_id,director_uuid) DO UPDATE SET emeralds=company_proposal_escrow.emeralds + excluded.emeralds, updated_at=excluded.updated_at")) {
            ps.setString(1, proposalId.toString());
            ps.setString(2, directorId.toString());
            ps.setInt(3, emeralds);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException ignored) {}
    }

    /**
     * Escrow rows are collected into a list first, then refunded, and the escrow is deleted last.
     * Online directors get emeralds in their inventory, with any overflow dropped at their
     * location. Offline ones get a queued refund.
     */
    private void refundEscrowForProposal(UUID proposalId) {
        List<Map.Entry<UUID,Integer>> rows = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT director_uuid, emeralds FROM company_proposal_escrow WHERE proposal_id=?")) {
            ps.setString(1, proposalId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(Map.entry(UUID.fromString(rs.getString(1)), rs.getInt(2)));
                }
            }
        } catch (SQLException ignored) {}

        for (Map.Entry<UUID,Integer> e : rows) {
            int amt = Math.max(0, e.getValue());
            if (amt <= 0) continue;
            Player pl = Bukkit.getPlayer(e.getKey());
            if (pl != null && pl.isOnline()) {
                pl.getInventory().addItem(new ItemStack(Material.EMERALD, amt)).values()
                        .forEach(rem -> pl.getWorld().dropItemNaturally(pl.getLocation(), rem));
                pl.sendMessage("[ES] Refunded " + amt + " emerald(s) from a cancelled company proposal.");
            } else {
                queueRefund(e.getKey(), amt);
            }
        }
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM company_proposal_escrow WHERE proposal_id=?")) {
            ps.setString(1, proposalId.toString());
            ps.executeUpdate();
        } catch (SQLException ignored) {}
    }

    /**
     * Adds to any amount already queued for the player, so several cancellations while they are
     * away are paid out together.
     */
    private void queueRefund(UUID player, int amt) {
        if (amt <= 0) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO company_refund_queue(player_uuid,emeralds,updated_at) VALUES(?,?,?) " +
                        "ON CONFLICT(player_uuid) DO UPDATE SET emeralds=company_refund_queue.emeralds + excluded.emeralds, updated_at=excluded.updated_at")) {
            ps.setString(1, player.toString());
            ps.setInt(2, amt);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException ignored) {}
    }

    /**
     * One ledger row as read back. Negative deltas mean money left the treasury. actor is the
     * stored UUID string, or empty when none was given.
     */
    public record CompanyBankLedgerRow(
            long ts,
            String kind,
            int emeraldsDelta,
            long notesDeltaCents,
            String actor,
            String ref,
            String note
    ) {}

    public synchronized List<CompanyBankLedgerRow> bankLedger(String companyName, int limit) {
        Company c = findByName(companyName);
        if (c == null) return List.of();
        return bankLedger(c.id(), limit);
    }

    /**
     * The limit is clamped to 1..200, so 0 reads one row and 500 reads 200. Rows come newest
     * first.
     */
    public synchronized List<CompanyBankLedgerRow> bankLedger(UUID companyId, int limit) {
        if (companyId == null) return List.of();
        List<CompanyBankLedgerRow> out = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT ts,kind,emeralds,notes_cents,actor_uuid,ref,note " +
                        "FROM company_bank_ledger WHERE company_id=? ORDER BY ts DESC LIMIT ?")) {
            ps.setString(1, companyId.toString());
            ps.setInt(2, Math.max(1, Math.min(200, limit)));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new CompanyBankLedgerRow(
                            rs.getLong(1),
                            rs.getString(2),
                            rs.getInt(3),
                            rs.getLong(4),
                            rs.getString(5),
                            rs.getString(6),
                            rs.getString(7)
                    ));
                }
            }
        } catch (SQLException ignored) {}
        return out;
    }

    /**
     * A non-positive amount means deposit every emerald in the inventory. Only the number actually
     * removed is credited and logged.
     */
    public synchronized String bankDepositEmeralds(Player actor, String companyName, int amount) {
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        if (!canOperateBank(actor, c)) return "Only company directors (or OP) can use company banking.";
        int take = amount <= 0 ? countEmeralds(actor) : amount;
        if (take <= 0) return "You have no emeralds to deposit.";
        int removed = removeEmeralds(actor, take);
        if (removed <= 0) return "No emeralds were deposited.";
        creditCompanyBankEmeralds(c.id(), removed);
        logBank(c.id(), "DEPOSIT_EMERALDS", removed, 0, actor.getUniqueId(), "bank_deposit", "player inventory");
        return null;
    }

    public synchronized String bankWithdrawEmeralds(Player actor, String companyName, int amount) {
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        if (!canOperateBank(actor, c)) return "Only company directors (or OP) can use company banking.";
        // Non-positive requests become 1 emerald.
        int amt = Math.max(1, amount);
        // A quick balance check for a clearer message. The conditional UPDATE in
        // debitCompanyBankEmeralds still makes sure the balance cannot go below zero.
        int current = bankBalance(c).emeralds();
        if (current < amt) return "Company bank does not have enough emeralds.";
        if (!debitCompanyBankEmeralds(c.id(), amt)) return "Failed to debit company emerald bank.";
        // Emeralds that do not fit in the inventory are dropped at the director's location, so the
        // full withdrawn amount reaches them.
        actor.getInventory().addItem(new ItemStack(Material.EMERALD, amt)).values()
                .forEach(rem -> actor.getWorld().dropItemNaturally(actor.getLocation(), rem));
        logBank(c.id(), "WITHDRAW_EMERALDS", -amt, 0, actor.getUniqueId(), "bank_withdraw", "to director");
        return null;
    }

    public synchronized String bankDepositNotes(Player actor, String companyName, long cents) {
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        if (!canOperateBank(actor, c)) return "Only company directors (or OP) can use company banking.";
        // A non-positive amount moves the player's whole notes balance.
        long amt = cents <= 0 ? economy.getBalanceCents(actor.getUniqueId()) : cents;
        if (amt <= 0) return "No notes balance to deposit.";
        // The player is debited before the company is credited. A failed withdraw stops the method
        // before any deposit.
        if (!economy.withdraw(actor.getUniqueId(), amt)) return "Insufficient balance.";
        economy.deposit(c.bankAccount(), amt);
        logBank(c.id(), "DEPOSIT_NOTES", 0, amt, actor.getUniqueId(), "bank_deposit", "player balance");
        return null;
    }

    public synchronized String bankWithdrawNotes(Player actor, String companyName, long cents) {
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        if (!canOperateBank(actor, c)) return "Only company directors (or OP) can use company banking.";
        // Non-positive requests become 1 cent.
        long amt = Math.max(1L, cents);
        if (!economy.withdraw(c.bankAccount(), amt)) return "Company bank has insufficient notes balance.";
        economy.deposit(actor.getUniqueId(), amt);
        logBank(c.id(), "WITHDRAW_NOTES", 0, -amt, actor.getUniqueId(), "bank_withdraw", "to director");
        return null;
    }

    /**
     * Turns treasury emeralds into treasury notes at economy.emeraldPriceCents() each. If the
     * price were 250 cents, converting 4 emeralds would add 1000 cents. The long price keeps the
     * product in long arithmetic.
     */
    public synchronized String bankConvertEmeraldsToNotes(Player actor, String companyName, int emeralds) {
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        if (!canOperateBank(actor, c)) return "Only company directors (or OP) can use company banking.";
        int amt = Math.max(1, emeralds);
        int cur = bankBalance(c).emeralds();
        if (cur < amt) return "Company bank does not have enough emeralds.";
        long notes = economy.emeraldPriceCents() * amt;
        if (!debitCompanyBankEmeralds(c.id(), amt)) return "Failed to debit company emeralds.";
        economy.deposit(c.bankAccount(), notes);
        logBank(c.id(), "CONVERT_E_TO_N", -amt, notes, actor.getUniqueId(), "convert", "company emeralds -> notes");
        return null;
    }

    /**
     * Inverse of the conversion above: the notes cost of amt emeralds is withdrawn from the bank
     * account, and the emeralds are then credited to the treasury.
     */
    public synchronized String bankConvertNotesToEmeralds(Player actor, String companyName, int emeralds) {
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        if (!canOperateBank(actor, c)) return "Only company directors (or OP) can use company banking.";
        int amt = Math.max(1, emeralds);
        long cost = economy.emeraldPriceCents() * amt;
        if (!economy.withdraw(c.bankAccount(), cost)) return "Company bank has insufficient notes balance.";
        creditCompanyBankEmeralds(c.id(), amt);
        logBank(c.id(), "CONVERT_N_TO_E", amt, -cost, actor.getUniqueId(), "convert", "company notes -> emeralds");
        return null;
    }

    /**
     * The ledger ref records the payee's UUID, and a null note is stored as empty text.
     */
    public synchronized String bankPayNotesToPlayer(Player actor, String companyName, OfflinePlayer target, long cents, String note) {
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        if (!canOperateBank(actor, c)) return "Only company directors (or OP) can use company banking.";
        long amt = Math.max(1L, cents);
        if (!economy.withdraw(c.bankAccount(), amt)) return "Company bank has insufficient notes balance.";
        economy.deposit(target.getUniqueId(), amt);
        logBank(c.id(), "PAYOUT_NOTES", 0, -amt, actor.getUniqueId(), target.getUniqueId().toString(), note == null ? "" : note);
        return null;
    }

    /**
     * Which checks and transfers the loan gets is decided by LoanService. This method only checks
     * access and logs the principal as incoming notes when no error is returned.
     */
    public synchronized String companyLoanApplyUnsecured(Player actor, String companyName, long principalCents, int termDays) {
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        if (!canOperateBank(actor, c)) return "Only company directors (or OP) can apply for company loans.";
        if (loanService == null) return "Loan system unavailable.";
        String err = loanService.applyCompanyUnsecured(c.id(), c.bankAccount(), principalCents, termDays);
        if (err == null) {
            logBank(c.id(), "LOAN_PRINCIPAL_IN", 0, principalCents, actor.getUniqueId(), "loan_apply", "company unsecured loan");
        }
        return err;
    }

    /**
     * On success it logs two rows: the principal coming in and the collateral held, as a negative
     * notes delta.
     */
    public synchronized String companyLoanApplySecuredCash(Player actor, String companyName, long principalCents, int termDays, long collateralCents) {
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        if (!canOperateBank(actor, c)) return "Only company directors (or OP) can apply for company loans.";
        if (loanService == null) return "Loan system unavailable.";
        String err = loanService.applyCompanySecuredCash(c.id(), c.bankAccount(), principalCents, termDays, collateralCents);
        if (err == null) {
            logBank(c.id(), "LOAN_PRINCIPAL_IN", 0, principalCents, actor.getUniqueId(), "loan_apply", "company secured-cash loan");
            logBank(c.id(), "LOAN_COLLATERAL_HOLD", 0, -collateralCents, actor.getUniqueId(), "loan_apply", "treasury cash collateral hold");
        }
        return err;
    }

    /**
     * Logs the drop in the company's notes balance measured around the call, not the requested
     * amount, because with all=true the sum repaid is set by the loan service. Nothing is logged
     * unless the balance went down. Cash collateral returned by the final payment is logged apart.
     */
    public synchronized String companyLoanRepay(Player actor, String companyName, UUID loanId, long amountCents, boolean all) {
        Company c = findByName(companyName);
        if (c == null) return "Company not found.";
        if (!canOperateBank(actor, c)) return "Only company directors (or OP) can repay company loans.";
        if (loanService == null) return "Loan system unavailable.";
        // Example: balance 10000 before. A repayment of 3000 whose final payment returns 2000
        // collateral leaves 9000. returned is 2000, after becomes 7000, and the repayment row
        // shows -3000.
        long before = economy.getBalanceCents(c.bankAccount());
        LoanService.Loan held = loanService.getLoan(loanId);
        String err = loanService.repayCompany(c.id(), c.bankAccount(), loanId, amountCents, all);
        LoanService.Loan now = loanService.getLoan(loanId);
        // Collateral returned is the drop in the loan's collateralCashCents across the call. It is
        // 0 if either lookup returns null.
        long returned = held == null || now == null ? 0 : held.collateralCashCents() - now.collateralCashCents();
        long after = economy.getBalanceCents(c.bankAccount()) - returned;
        if (err == null && after < before) {
            logBank(c.id(), "LOAN_REPAYMENT", 0, -(before - after), actor.getUniqueId(), loanId.toString(), "company loan repayment");
        }
        if (returned > 0) logBank(c.id(), "LOAN_COLLATERAL_RETURN", 0, returned, actor.getUniqueId(), loanId.toString(), "treasury cash collateral return");
        return err;
    }

    /**
     * Loans for the company's bank account, filtered by LoanService to those it marks as this
     * company's. Returns empty when the company or the loan service is missing.
     */
    public synchronized List<LoanService.Loan> companyLoans(String companyName) {
        Company c = findByName(companyName);
        if (c == null || loanService == null) return List.of();
        List<LoanService.Loan> all = loanService.loansForAccount(c.bankAccount());
        return all.stream().filter(l -> loanService.isCompanyLoan(l.id(), c.id())).toList();
    }

    /**
     * Directors or OPs only. A null actor or company is refused.
     */
    private boolean canOperateBank(Player actor, Company c) {
        return actor != null && c != null && (actor.isOp() || isDirector(c.id(), actor.getUniqueId()));
    }

    /**
     * Subtracts only when the row has at least the amount, in one statement. A missing row or too
     * small a balance changes nothing and returns false.
     */
    private boolean debitCompanyBankEmeralds(UUID companyId, int emeralds) {
        if (companyId == null || emeralds <= 0) return false;
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE company_bank_balances SET emeralds=emeralds-?, updated_at=? WHERE company_id=? AND emeralds >= ?")) {
            ps.setInt(1, emeralds);
            ps.setLong(2, System.currentTimeMillis());
            ps.setString(3, companyId.toString());
            ps.setInt(4, emeralds);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Best-effort append. Null text arguments become empty strings to fit the NOT NULL columns. A
     * failed insert is ignored, so the money move it records still stands.
     */
    private void logBank(UUID companyId, String kind, int emeraldDelta, long notesDeltaCents, UUID actor, String ref, String note) {
        if (conn == null || companyId == null) return;
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO company_bank_ledger(company_id,ts,kind,emeralds,notes_cents,actor_uuid,ref,note) VALUES(?,?,?,?,?,?,?,?)")) {
            ps.setString(1, companyId.toString());
            ps.setLong(2, System.currentTimeMillis());
            ps.setString(3, kind == null ? "" : kind);
            ps.setInt(4, emeraldDelta);
            ps.setLong(5, notesDeltaCents);
            ps.setString(6, actor == null ? "" : actor.toString());
            ps.setString(7, ref == null ? "" : ref);
            ps.setString(8, note == null ? "" : note);
            ps.executeUpdate();
        } catch (SQLException ignored) {}
    }

    // -----------------------
    // Utilities
    // -----------------------

    private void broadcastCompany(UUID companyId, String msg, UUID exclude) {
        for (UUID d : directors(companyId)) {
            if (exclude != null && exclude.equals(d)) continue;
            Player pl = Bukkit.getPlayer(d);
            if (pl != null && pl.isOnline()) pl.sendMessage(msg);
        }
    }

    /**
     * Trims the input, turns each run of whitespace into one underscore, drops everything but
     * letters, digits, underscore and hyphen, and then requires 3 to 32 characters. " My Shop!"
     * becomes "My_Shop", and "a!" becomes "a", which is too short and gives null.
     */
    private static String normalizeName(String raw) {
        if (raw == null) return null;
        String s = raw.trim().replaceAll("\\s+", "_").replaceAll("[^A-Za-z0-9_\\-]", "");
        if (s.length() < 3 || s.length() > 32) return null;
        return s;
    }

    /**
     * Any input starting with "LEND" after upper-casing, such as "lend" or "lending", maps to
     * LENDER. Only an exact "bank" in any case maps to BANK, so "banks" gives null.
     */
    private static String normalizeKind(String raw) {
        if (raw == null) return null;
        String k = raw.trim().toUpperCase(Locale.ROOT);
        if (k.startsWith("LEND")) return "LENDER";
        if (k.equals("BANK")) return "BANK";
        return null;
    }

    /**
     * Adds up emerald stacks over every slot the inventory reports.
     */
    private static int countEmeralds(Player p) {
        int n = 0;
        PlayerInventory inv = p.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s != null && s.getType() == Material.EMERALD) n += Math.max(0, s.getAmount());
        }
        return n;
    }

    /**
     * Takes from slots in order until the amount is met and clears slots that become empty. It
     * returns the number actually removed, which is less than asked when the inventory runs short.
     * Asking for 0 or less removes nothing.
     */
    private static int removeEmeralds(Player p, int amount) {
        int left = amount;
        if (left <= 0) return 0;
        PlayerInventory inv = p.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s == null || s.getType() != Material.EMERALD) continue;
            int take = Math.min(left, s.getAmount());
            s.setAmount(s.getAmount() - take);
            if (s.getAmount() <= 0) inv.setItem(i, null); else inv.setItem(i, s);
            left -= take;
            if (left <= 0) break;
        }
        return amount - left;
    }

    /**
     * Falls back to the first 8 characters of the UUID string when the server has no stored name,
     * which is the part before the first hyphen.
     */
    public static String prettyPlayer(UUID id) {
        OfflinePlayer op = Bukkit.getOfflinePlayer(id);
        return op.getName() != null ? op.getName() : id.toString().substring(0, 8);
    }

    @Override
    public void close() {
        // Safe to call when init() never ran or the connection is already closed.
        try { if (conn != null && !conn.isClosed()) conn.close(); } catch (SQLException ignored) {}
    }
}
