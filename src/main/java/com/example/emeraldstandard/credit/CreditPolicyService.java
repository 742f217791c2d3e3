/*
 * Scales a player's fees and listing limits by credit tier. The constructor reads five tiers'
 * multipliers from config into byTier. Each apply and max method asks CreditService for the
 * player's tier through tierEffects, then rescales the base values it was given. When the config
 * switch is off or an input is null, those methods return their input unchanged. Unknown tiers and
 * failed lookups fall back to the BAD tier, and the tooltip methods format the same data as text.
 */
package com.example.emeraldstandard.credit;

import com.example.emeraldstandard.fees.FeePolicy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Translates a player credit score into fairness multipliers.
 * The multipliers per tier are read from config, with built-in fallbacks.
 */
public final class CreditPolicyService {

    /**
     * Buy, sell and listing multipliers scale fees, where 1.00 leaves them as they are; the two
     * limit multipliers scale the open-order and store-listing caps.
     */
    public record TierEffects(
            double buyTaxMultiplier,
            double sellTaxMultiplier,
            double listingFeeMultiplier,
            double openOrderLimitMultiplier,
            double storeListingLimitMultiplier
    ) {
    }

    /**
     * May be null; the apply, max and tooltip methods check it, while tierEffectsFor relies on
     * tierEffects catching the failed call and yielding BAD effects.
     */
    private final CreditService credit;
    private final boolean enabled;
    /**
     * Keyed by upper-case tier name such as GOOD; filled only in the constructor.
     */
    private final Map<String, TierEffects> byTier = new HashMap<>();

    public CreditPolicyService(CreditService credit, FileConfiguration cfg) {
        this.credit = credit;
        this.enabled = cfg.getBoolean("credit.effects.enabled", true);

        // Each field of a tier falls back on its own, so a config that sets only
        // good.buyTaxMultiplier keeps the built-in 0.90, 0.90, 1.25 and 1.25 for good's other four
        // fields.
        loadTier(cfg, "terrible", new TierEffects(1.50, 1.50, 1.50, 0.50, 0.50));
        loadTier(cfg, "bad", new TierEffects(1.20, 1.20, 1.20, 0.75, 0.75));
        loadTier(cfg, "okay", new TierEffects(1.00, 1.00, 1.00, 1.00, 1.00));
        loadTier(cfg, "good", new TierEffects(0.90, 0.90, 0.90, 1.25, 1.25));
        loadTier(cfg, "great", new TierEffects(0.80, 0.80, 0.80, 1.50, 1.50));
    }

    private void loadTier(FileConfiguration cfg, String key, TierEffects fallback) {
        String p = "credit.effects.tiers." + key;
        // Stored upper-case because tierEffects upper-cases the tier string from CreditService
        // before the lookup; config paths stay lower-case, e.g.
        // credit.effects.tiers.great.listingFeeMultiplier.
        byTier.put(key.toUpperCase(Locale.ROOT), new TierEffects(
                cfg.getDouble(p + ".buyTaxMultiplier", fallback.buyTaxMultiplier()),
                cfg.getDouble(p + ".sellTaxMultiplier", fallback.sellTaxMultiplier()),
                cfg.getDouble(p + ".listingFeeMultiplier", fallback.listingFeeMultiplier()),
                cfg.getDouble(p + ".openOrderLimitMultiplier", fallback.openOrderLimitMultiplier()),
                cfg.getDouble(p + ".storeListingLimitMultiplier", fallback.storeListingLimitMultiplier())
        ));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public FeePolicy.Fees applyForOrderPlacer(UUID player, Material mat, FeePolicy.Fees base, boolean buyOrder, boolean sellOrder) {
        // When disabled or given a null input, the same base object is returned rather than a new
        // Fees.
        if (!enabled || credit == null || player == null || base == null) return base;
        TierEffects t = tierEffects(player);
        // Only the side being placed gets the tier's tax multiplier, while the listing fee is
        // scaled on every placement. For example, a buy order with base 20000 ppm on the BAD tier
        // becomes 24000 ppm, and its sell tax stays at base.
        int buyTax = buyOrder ? multPpm(base.buyTaxPpm(), t.buyTaxMultiplier()) : base.buyTaxPpm();
        int sellTax = sellOrder ? multPpm(base.sellTaxPpm(), t.sellTaxMultiplier()) : base.sellTaxPpm();
        long listing = multCents(base.listingFeeCents(), t.listingFeeMultiplier());
        return new FeePolicy.Fees(buyTax, sellTax, listing);
    }

    public FeePolicy.Fees applyForBuyer(UUID player, Material mat, FeePolicy.Fees base) {
        if (!enabled || credit == null || player == null || base == null) return base;
        TierEffects t = tierEffects(player);
        // Only buy tax changes; sell tax and listing fee pass through.
        return new FeePolicy.Fees(multPpm(base.buyTaxPpm(), t.buyTaxMultiplier()), base.sellTaxPpm(), base.listingFeeCents());
    }

    public FeePolicy.Fees applyForSeller(UUID player, Material mat, FeePolicy.Fees base) {
        if (!enabled || credit == null || player == null || base == null) return base;
        TierEffects t = tierEffects(player);
        return new FeePolicy.Fees(base.buyTaxPpm(), multPpm(base.sellTaxPpm(), t.sellTaxMultiplier()), base.listingFeeCents());
    }

    public int maxOpenOrders(UUID player, int baseLimit) {
        if (!enabled || credit == null || player == null) return baseLimit;
        TierEffects t = tierEffects(player);
        // The multiplier is floored at 0.10 and the result at 1. Base 10 on TERRIBLE gives
        // floor(10 x 0.50) = 5, base 3 gives floor(1.5) = 1, and base 0 still yields 1.
        return Math.max(1, (int) Math.floor(baseLimit * Math.max(0.10, t.openOrderLimitMultiplier())));
    }

    public int maxStoreListings(UUID player, int baseLimit) {
        if (!enabled || credit == null || player == null) return baseLimit;
        TierEffects t = tierEffects(player);
        return Math.max(1, (int) Math.floor(baseLimit * Math.max(0.10, t.storeListingLimitMultiplier())));
    }

    public String shortTierTooltip(UUID player) {
        // Does not consult enabled, so the score is reported even when tier effects are off; any
        // exception from the service becomes the unavailable text.
        if (credit == null || player == null) return "Credit: unavailable";
        try {
            CreditService.Summary s = credit.summary(player);
            return "Credit " + s.score() + " (" + s.tier() + "), 7d " + (s.trend7d() >= 0 ? "+" : "") + s.trend7d();
        } catch (Exception e) {
            return "Credit: unavailable";
        }
    }

    public TierEffects tierEffectsFor(UUID player) {
        return tierEffects(player);
    }

    public Map<String, TierEffects> allTierEffects() {
        return Collections.unmodifiableMap(byTier);
    }

    public String fairnessTooltip(UUID player) {
        if (credit == null || player == null) return "Credit fairness: unavailable";
        try {
            CreditService.Summary s = credit.summary(player);
            TierEffects t = tierEffects(player);
            // summary is called here and again inside tierEffects; a failure in the second call is
            // absorbed there and shows BAD multipliers beside the tier from the first.
            return "Tier " + s.tier()
                    + " | buyTax x" + fmt(t.buyTaxMultiplier())
                    + " sellTax x" + fmt(t.sellTaxMultiplier())
                    + " listing x" + fmt(t.listingFeeMultiplier())
                    + " orders x" + fmt(t.openOrderLimitMultiplier())
                    + " store x" + fmt(t.storeListingLimitMultiplier());
        } catch (Exception e) {
            return "Credit fairness: unavailable";
        }
    }

    private static String fmt(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    private TierEffects tierEffects(UUID player) {
        // Fallback tier when the lookup throws, including when credit is null.
        String t = "BAD";
        try {
            t = credit.summary(player).tier().toUpperCase(Locale.ROOT);
        } catch (Exception ignored) {
        }
        // A tier name not in byTier also maps to BAD; the all-1.0 effects apply only if BAD is
        // absent, which the constructor prevents.
        return byTier.getOrDefault(t, byTier.getOrDefault("BAD", new TierEffects(1,1,1,1,1)));
    }

    private static int multPpm(int ppm, double m) {
        // Negative multipliers count as zero and the result is rounded: 15000 ppm x 0.90 = 13500,
        // and x -1 gives 0.
        return Math.max(0, (int) Math.round(ppm * Math.max(0.0, m)));
    }

    private static long multCents(long cents, double m) {
        // Same clamping and rounding for cents: 250 cents x 1.50 = 375.
        return Math.max(0, Math.round(cents * Math.max(0.0, m)));
    }
}
