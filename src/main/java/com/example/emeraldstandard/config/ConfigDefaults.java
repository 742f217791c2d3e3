/*
 * Registers default values for every configuration path the plugin uses, such as economy, market,
 * credit, loans and notifications, on the plugin's Bukkit FileConfiguration. It then marks those
 * defaults to be copied and saves the result to disk. Everything happens in one static call with
 * no shared state. Order matters only where a path is registered twice: the later addDefault
 * replaces the earlier default. The credit tier overrides rely on this to replace the neutral
 * multipliers that the loop before them writes.
 */
package com.example.emeraldstandard.config;

import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public final class ConfigDefaults {
    /**
     * The private constructor leaves the class as a holder for the static apply method, so it is
     * never instantiated.
     */
    private ConfigDefaults() {}

    /**
     * Builds the whole default tree and then persists it. Values already present in the saved
     * config are kept, and only paths missing from it are filled in. Running this on every start
     * therefore adds newly introduced keys without overwriting values an operator has edited.
     */
    public static void apply(Plugin plugin) {
        // The same FileConfiguration object receives every addDefault call and is what saveConfig
        // writes out at the end, so all steps work on one in-memory tree.
        FileConfiguration c = plugin.getConfig();

        // v9 / config version
        c.addDefault("configVersion", 9);

        // TPA
        c.addDefault("tpa.timeoutSeconds", 60);

        // Economy basics
        c.addDefault("economy.emeraldPriceDollars", 25);
        // Integer literals like 25 above are saved as whole numbers, while literals such as 25.0
        // further down are saved with a decimal point.
        c.addDefault("economy.allowWithdrawEmeralds", true);
        c.addDefault("economy.treasuryAccount", "");

        // Interest
        c.addDefault("economy.interest.enabled", false);
        c.addDefault("economy.interest.apyPercent", 2.5);
        // Both intervals are in seconds: 3600 is one hour here, and the online application
        // interval below is 600, which is ten minutes.
        c.addDefault("economy.interest.compoundPeriodSeconds", 3600);
        c.addDefault("economy.interest.minBalanceDollars", 0);
        c.addDefault("economy.interest.maxBalanceDollars", -1);
        c.addDefault("economy.interest.applyOnlineEverySeconds", 600);

        // Backing model
        c.addDefault("economy.backing.mode", "FIXED");
        c.addDefault("economy.backing.useForBankConversion", true);
        c.addDefault("economy.backing.fixedEmeraldPriceDollars", 25.0);
        c.addDefault("economy.backing.marketFallbackDollars", 25.0);

        c.addDefault("economy.backing.hybrid.marketWeightPercent", 80.0);

        c.addDefault("economy.backing.fiat.currency", "USD");
        c.addDefault("economy.backing.fiat.amountPerEmerald", 25.0);

        // A Map default is stored as a nested section, so the saved file gets a single child key
        // USD with value 25.0 under basket.components.
        c.addDefault("economy.backing.basket.components", Map.of("USD", 25.0));

        c.addDefault("economy.backing.externalData.enabled", false);
        c.addDefault("economy.backing.externalData.provider", "FRANKFURTER");
        c.addDefault("economy.backing.externalData.endpoint", "https://api.frankfurter.dev/v1/latest");
        c.addDefault("economy.backing.externalData.baseCurrency", "USD");
        c.addDefault("economy.backing.externalData.refreshSeconds", 300);
        c.addDefault("economy.backing.externalData.timeoutMillis", 5000);

        // Difficulty
        c.addDefault("difficulty.enabled", true);
        c.addDefault("difficulty.periodSeconds", 3600);
        // The three weights add up to 1.0, since 0.45 + 0.35 + 0.20 = 1.0.
        c.addDefault("difficulty.weights.easy", 0.45);
        c.addDefault("difficulty.weights.normal", 0.35);
        c.addDefault("difficulty.weights.hard", 0.20);

        // Market
        c.addDefault("market.minPriceDollars", 0.01);
        c.addDefault("market.tradeByMaterialOnly", true);
        c.addDefault("market.maxOpenOrdersPerPlayer", 50);

        // Market pricing/history/snapshots
        c.addDefault("market.pricing.history.enabled", true);
        c.addDefault("market.pricing.history.bucketSeconds", 300);
        // With 300-second buckets, 2016 buckets cover 2016 × 300 = 604800 seconds, which is seven
        // days of history.
        c.addDefault("market.pricing.history.retentionBuckets", 2016);

        c.addDefault("market.pricing.snapshots.enabled", true);
        c.addDefault("market.pricing.snapshots.everySeconds", 60);
        c.addDefault("market.pricing.snapshots.preferMidWhenAvailable", true);

        c.addDefault("market.pricing.smoothing.enabled", true);
        c.addDefault("market.pricing.smoothing.type", "EMA");
        c.addDefault("market.pricing.smoothing.smaWindowBuckets", 12);
        // SMA and EMA windows default to the same 12 buckets, so switching smoothing.type alone
        // does not change the window length.
        c.addDefault("market.pricing.smoothing.emaWindowBuckets", 12);

        c.addDefault("market.stats.defaultTimeframe", "H1");
        c.addDefault("market.stats.chartMap.enabled", true);
        c.addDefault("market.stats.chartMap.maxPoints", 120);
        c.addDefault("market.stats.chartMap.defaultShowAxes", true);
        c.addDefault("market.stats.chartMap.defaultShowLegend", true);

        // Fees
        c.addDefault("market.fees.defaults.buyTaxPercent", 0.0);
        c.addDefault("market.fees.defaults.sellTaxPercent", 0.0);
        c.addDefault("market.fees.defaults.listingFeeDollars", 0.0);

        // Each of the seven category names gets the same three zero-valued fee keys, 21 paths in
        // all. These match the zero values under market.fees.defaults.
        for (String cat : new String[]{"BLOCKS","ITEMS","FOOD","POTIONS","TOOLS","COMBAT","REDSTONE"}) {
            c.addDefault("market.fees.categories." + cat + ".buyTaxPercent", 0.0);
            c.addDefault("market.fees.categories." + cat + ".sellTaxPercent", 0.0);
            c.addDefault("market.fees.categories." + cat + ".listingFeeDollars", 0.0);
        }
        // Registered as an empty section, so the key exists in the saved file with no entries
        // under it.
        c.addDefault("market.fees.items", Map.of());

        // Store
        c.addDefault("store.enabled", true);
        c.addDefault("store.maxListingsPerPlayer", 25);
        c.addDefault("store.blockIllegalItems", false);
        c.addDefault("store.listingExpiryDays", 0);

        // Homes
        c.addDefault("homes.maxNamedPerPlayer", 10);

        // Credit score
        c.addDefault("credit.enabled", true);
        c.addDefault("credit.defaultScore", 400);
        c.addDefault("credit.minScore", 200);
        c.addDefault("credit.maxScore", 5000);

        c.addDefault("credit.maturity.activityDaysStep", 10);
        c.addDefault("credit.maturity.bonusPerStepPercent", 10.0);

        c.addDefault("credit.antiAbuse.enabled", true);
        c.addDefault("credit.antiAbuse.minNotionalDollars", 5.0);
        c.addDefault("credit.antiAbuse.tradeScorePerDollarDivisor", 250);

        c.addDefault("credit.antiAbuse.diminishing.lookbackDays", 7);
        c.addDefault("credit.antiAbuse.diminishing.halfEveryTrades", 50);

        c.addDefault("credit.antiAbuse.counterpartyConcentration.threshold", 0.60);
        c.addDefault("credit.antiAbuse.counterpartyConcentration.multiplier", 0.25);

        c.addDefault("credit.antiAbuse.cancellationAbuse.penaltyPoints", 1);

        // Credit effects multipliers
        c.addDefault("credit.effects.enabled", true);

        // Five tiers times five multipliers gives 25 neutral 1.0 entries. This loop must stay
        // before the per-tier overrides, or those overrides would be replaced by 1.0 again.
        String[] tiers = {"terrible","bad","okay","good","great"};
        for (String t : tiers) {
            c.addDefault("credit.effects.tiers." + t + ".buyTaxMultiplier", 1.0);
            c.addDefault("credit.effects.tiers." + t + ".sellTaxMultiplier", 1.0);
            c.addDefault("credit.effects.tiers." + t + ".listingFeeMultiplier", 1.0);
            c.addDefault("credit.effects.tiers." + t + ".openOrderLimitMultiplier", 1.0);
            c.addDefault("credit.effects.tiers." + t + ".storeListingLimitMultiplier", 1.0);
        }

        // Per-tier overrides of the neutral defaults above
        c.addDefault("credit.effects.tiers.terrible.buyTaxMultiplier", 1.50);
        c.addDefault("credit.effects.tiers.terrible.sellTaxMultiplier", 1.50);
        c.addDefault("credit.effects.tiers.terrible.listingFeeMultiplier", 1.50);
        c.addDefault("credit.effects.tiers.terrible.openOrderLimitMultiplier", 0.50);
        c.addDefault("credit.effects.tiers.terrible.storeListingLimitMultiplier", 0.50);

        c.addDefault("credit.effects.tiers.bad.buyTaxMultiplier", 1.20);
        c.addDefault("credit.effects.tiers.bad.sellTaxMultiplier", 1.20);
        c.addDefault("credit.effects.tiers.bad.listingFeeMultiplier", 1.20);
        c.addDefault("credit.effects.tiers.bad.openOrderLimitMultiplier", 0.75);
        c.addDefault("credit.effects.tiers.bad.storeListingLimitMultiplier", 0.75);

        // The okay tier has no override block between bad and good, so its five multipliers keep
        // the 1.0 written by the loop.
        c.addDefault("credit.effects.tiers.good.buyTaxMultiplier", 0.90);
        c.addDefault("credit.effects.tiers.good.sellTaxMultiplier", 0.90);
        c.addDefault("credit.effects.tiers.good.listingFeeMultiplier", 0.90);
        c.addDefault("credit.effects.tiers.good.openOrderLimitMultiplier", 1.25);
        c.addDefault("credit.effects.tiers.good.storeListingLimitMultiplier", 1.25);

        // Across tiers, the fee and tax multipliers fall from 1.50 for terrible to 0.80 for great.
        // Over the same range, the two limit multipliers rise from 0.50 to 1.50.
        c.addDefault("credit.effects.tiers.great.buyTaxMultiplier", 0.80);
        c.addDefault("credit.effects.tiers.great.sellTaxMultiplier", 0.80);
        c.addDefault("credit.effects.tiers.great.listingFeeMultiplier", 0.80);
        c.addDefault("credit.effects.tiers.great.openOrderLimitMultiplier", 1.50);
        c.addDefault("credit.effects.tiers.great.storeListingLimitMultiplier", 1.50);

        // Anti abuse
        c.addDefault("antiAbuseV2.enabled", true);
        c.addDefault("antiAbuseV2.velocity.samePairItemCooldownSeconds", 5);
        c.addDefault("antiAbuseV2.velocity.maxTradesPerMinutePerPlayer", 30);
        c.addDefault("antiAbuseV2.priceAnomaly.deviationPercent", 150.0);
        c.addDefault("antiAbuseV2.priceAnomaly.blockTrades", false);
        c.addDefault("antiAbuseV2.washGraph.uniqueCounterpartyThreshold", 4);
        c.addDefault("antiAbuseV2.washGraph.reciprocalRatioThreshold", 0.80);
        // 86400 seconds is a 24-hour lookback window.
        c.addDefault("antiAbuseV2.washGraph.lookbackSeconds", 86400);

        // Treasury
        c.addDefault("treasury.enabled", false);
        c.addDefault("treasury.reserve.dollars", 0.0);
        c.addDefault("treasury.minting.enabled", false);
        c.addDefault("treasury.minting.maxOutstandingDollars", 0.0);
        c.addDefault("treasury.minting.maxPerDayDollars", 0.0);

        // Loans
        c.addDefault("loans.enabled", false);

        c.addDefault("loans.risk.debtToLiquidityCap", 2.0);
        c.addDefault("loans.risk.maxConcurrentLoans", 100);
        c.addDefault("loans.risk.maxConcurrentLoansPerPlayer", 3);

        // 600 is above the credit.defaultScore of 400 registered earlier and inside the 200 to
        // 5000 range set by credit.minScore and credit.maxScore.
        c.addDefault("loans.unsecured.minCreditScore", 600);
        c.addDefault("loans.unsecured.minPrincipalDollars", 25.0);
        c.addDefault("loans.unsecured.maxPrincipalDollars", 1000.0);
        c.addDefault("loans.unsecured.scoreHeadroomFactor", 1.0);

        // The base rate of 12 lies between the minimum of 4 and the maximum of 40 set on the next
        // two lines.
        c.addDefault("loans.pricing.baseApyPercent", 12.0);
        c.addDefault("loans.pricing.minApyPercent", 4.0);
        c.addDefault("loans.pricing.maxApyPercent", 40.0);
        c.addDefault("loans.pricing.minTermDays", 7);
        c.addDefault("loans.pricing.maxTermDays", 60);
        c.addDefault("loans.pricing.graceDays", 2);
        c.addDefault("loans.pricing.lateFeePercent", 2.0);
        c.addDefault("loans.repayment.autoDebit.enabled", true);
        c.addDefault("loans.repayment.autoDebit.everySeconds", 60);
        c.addDefault("loans.repayment.allowPartialPayments", true);
        c.addDefault("loans.collateral.defaultCollateralRatio", 0.50);
        // Both collateral ratio maps start as empty sections, leaving only defaultCollateralRatio
        // with a value.
        c.addDefault("loans.collateral.materialRatios", Map.of());
        c.addDefault("loans.collateral.categoryRatios", Map.of());
        c.addDefault("loans.collections.paymentPlans.enabled", true);
        // Term limits in days grow along the loan paths: 60 for pricing.maxTermDays, 90 for
        // payment plans, and 120 for refinancing.
        c.addDefault("loans.collections.paymentPlans.maxTermDays", 90);
        c.addDefault("loans.collections.paymentPlans.feePercent", 0.0);
        // Score hits are stored as negative numbers: -3 for a payment plan and -10 for a
        // refinance.
        c.addDefault("loans.collections.paymentPlans.scoreHit", -3);
        c.addDefault("loans.collections.paymentPlans.minInstallmentDollars", 1.0);
        c.addDefault("loans.collections.refinance.enabled", true);
        c.addDefault("loans.collections.refinance.maxTermDays", 120);
        c.addDefault("loans.collections.refinance.feePercent", 1.0);
        c.addDefault("loans.collections.refinance.scoreHit", -10);

        c.addDefault("market.orderBookGui.defaultSort", "PRICE");
        c.addDefault("market.orderBookGui.showRecentTrades", true);
        c.addDefault("market.orderBookGui.recentTradesLines", 5);

        c.addDefault("treasury.admin.allowMintCommand", true);
        c.addDefault("treasury.admin.allowBurnCommand", true);

        c.addDefault("credit.transparency.defaultHistoryLimit", 10);

        c.addDefault("notifications.enabled", true);
        c.addDefault("notifications.loanDueSoon.enabled", true);
        c.addDefault("notifications.loanDueSoon.minutesAhead", 60);
        c.addDefault("notifications.loanDueSoon.cooldownSeconds", 1800);
        c.addDefault("notifications.missedPayment.enabled", true);
        c.addDefault("notifications.missedPayment.cooldownSeconds", 60);
        c.addDefault("notifications.proposalFundingSufficient.enabled", true);
        c.addDefault("notifications.proposalFundingSufficient.cooldownSeconds", 60);
        c.addDefault("notifications.treasuryReserveBreach.enabled", true);
        c.addDefault("notifications.treasuryReserveBreach.cooldownSeconds", 300);
        c.addDefault("notifications.antiAbuseWarning.enabled", true);
        c.addDefault("notifications.antiAbuseWarning.cooldownSeconds", 60);
        c.addDefault("notifications.orderFilled.enabled", true);
        // A cooldown of 0 seconds is the default for both order fill notifications, while the
        // other notification types default to between 60 and 1800 seconds.
        c.addDefault("notifications.orderFilled.cooldownSeconds", 0);
        c.addDefault("notifications.orderPartiallyFilled.enabled", true);
        c.addDefault("notifications.orderPartiallyFilled.cooldownSeconds", 0);
        c.addDefault("exports.defaultFormat", "csv");
        c.addDefault("exports.maxRowsPerExport", 5000);

        // This must follow every addDefault call and precede saveConfig. Without it, the saved
        // file would hold only values already set, so newly added default paths would never be
        // written out.
        c.options().copyDefaults(true);
        // Writes the merged tree of existing values plus the copied defaults back to the plugin's
        // config file.
        plugin.saveConfig();
    }
}
