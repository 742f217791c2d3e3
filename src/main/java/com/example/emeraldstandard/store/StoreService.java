package com.example.emeraldstandard.store;

import com.example.emeraldstandard.abuse.AntiAbuseService;
import com.example.emeraldstandard.credit.CreditPolicyService;
import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.fees.FeePolicy;
import com.example.emeraldstandard.treasury.TreasuryService;

import java.sql.SQLException;
import java.util.UUID;

import org.bukkit.plugin.Plugin;

/** SKELETON (issue 7): player listings of whole item stacks, in store.db. */
public final class StoreService implements AutoCloseable {
    private final boolean enabled;

    public StoreService(Plugin plugin, EconomyService economy, FeePolicy feePolicy, UUID treasury, boolean enabled,
                        int maxListingsPerPlayer, boolean blockIllegalItems) {
        this.enabled = enabled;
    }

    public void setCreditService(CreditService credit) { }

    public void setCreditPolicy(CreditPolicyService creditPolicy) { }

    public void setAntiAbuse(AntiAbuseService antiAbuse) { }

    public void setTreasuryAccounting(TreasuryService treasuryAccounting) { }

    public void init() throws SQLException { }

    public boolean isEnabled() { return enabled; }

    /** Open listings of every seller. */
    public int listingCount() { return 0; }

    @Override
    public void close() { }
}
