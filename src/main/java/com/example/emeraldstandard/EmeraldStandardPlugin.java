/*
 * Bootstraps an economy-and-utility plugin on the Bukkit platform. On enable it reads settings
 * from the plugin config, builds the economy, market, store, credit, treasury, loan, company, home
 * and teleport-request services, and wires them together through setters. It then initialises
 * their storage and stops if any of that fails. Only after that does it register commands, event
 * listeners and repeating scheduler tasks. The services are held in fields so that `onDisable` can
 * close each one and save homes, even when start-up ended partway.
 */
package com.example.emeraldstandard;

import com.example.emeraldstandard.abuse.AntiAbuseService;
import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.company.CompanyCommand;
import com.example.emeraldstandard.company.CompanyGui;
import com.example.emeraldstandard.company.CompanyService;
import com.example.emeraldstandard.config.ConfigDefaults;
import com.example.emeraldstandard.credit.CreditActivityListener;
import com.example.emeraldstandard.credit.CreditPolicyService;
import com.example.emeraldstandard.credit.CreditScoreCommand;
import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.debug.AdminExportCommand;
import com.example.emeraldstandard.debug.DiagnosticsCommand;
import com.example.emeraldstandard.difficulty.DifficultyRandomizer;
import com.example.emeraldstandard.economy.BalanceCommand;
import com.example.emeraldstandard.economy.BankCommand;
import com.example.emeraldstandard.economy.DynamicEmeraldRateService;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.economy.InterestSettings;
import com.example.emeraldstandard.economy.MoneyItem;
import com.example.emeraldstandard.fees.FeePolicy;
import com.example.emeraldstandard.home.HomeCommands;
import com.example.emeraldstandard.home.HomeService;
import com.example.emeraldstandard.loan.LoanCommand;
import com.example.emeraldstandard.loan.LoanGui;
import com.example.emeraldstandard.loan.LoanService;
import com.example.emeraldstandard.market.MarketDeliveryListener;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.market.gui.MarketCommand;
import com.example.emeraldstandard.market.gui.MarketGui;
import com.example.emeraldstandard.market.gui.OrderBookGui;
import com.example.emeraldstandard.market.pricing.PricingSettings;
import com.example.emeraldstandard.market.stats.ChartMapService;
import com.example.emeraldstandard.market.stats.MarketStatsCommand;
import com.example.emeraldstandard.market.stats.MarketStatsGui;
import com.example.emeraldstandard.notify.NotificationService;
import com.example.emeraldstandard.store.StoreCommand;
import com.example.emeraldstandard.store.StoreGui;
import com.example.emeraldstandard.store.StoreService;
import com.example.emeraldstandard.tpa.TpaCommands;
import com.example.emeraldstandard.tpa.TpaManager;
import com.example.emeraldstandard.treasury.TreasuryCommand;
import com.example.emeraldstandard.treasury.TreasuryService;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class EmeraldStandardPlugin extends JavaPlugin {

    /**
     * Fields are set during `onEnable`. A field stays null if `onEnable` stopped before building
     * it, which is why every use in `onDisable` checks for null first.
     */
    private MoneyItem moneyItem;
    private EconomyService economy;
    private MarketService market;
    private StoreService store;
    private ChatPromptManager prompts;
    private TpaManager tpa;

    private DynamicEmeraldRateService emeraldRate;
    private ChartMapService chartMaps;
    private MarketStatsGui marketStatsGui;
    private OrderBookGui orderBookGui;
    private HomeService homes;

    private CreditService credit;
    private CreditPolicyService creditPolicy;
    private AntiAbuseService antiAbuse;
    private TreasuryService treasuryService;
    private LoanService loanService;
    private CompanyService companyService;
    private LoanGui loanGui;
    private NotificationService notifications;

    private CompanyGui companyGui;

    @Override
    public void onEnable() {
        // `saveDefaultConfig` writes the bundled config only when no config file exists yet.
        // `ConfigDefaults.apply` runs next and before any `getConfig()` read below, so every value
        // read in this method sees its effect.
        saveDefaultConfig();
        ConfigDefaults.apply(this);

        long tpaTimeout = getConfig().getLong("tpa.timeoutSeconds", 60);
        // The cast to long comes before the multiply, so the dollars-to-cents conversion is done
        // in long arithmetic. The default of 25 dollars becomes 2500 cents.
        long emeraldPriceCents = (long) getConfig().getInt("economy.emeraldPriceDollars", 25) * 100L;

        // `treasury` stays null when the setting is blank or is not a valid UUID; the invalid case
        // is only logged. The possibly null value is later handed to the market, store and
        // treasury services.
        UUID treasury = null;
        String treasuryStr = getConfig().getString("economy.treasuryAccount", "");
        if (treasuryStr != null && !treasuryStr.isBlank()) {
            try { treasury = UUID.fromString(treasuryStr.trim()); }
            catch (IllegalArgumentException e) { getLogger().warning("Invalid economy.treasuryAccount UUID in config."); }
        }

        // Interest config
        boolean interestEnabled = getConfig().getBoolean("economy.interest.enabled", false);
        double apy = getConfig().getDouble("economy.interest.apyPercent", 0.0);
        long compoundSec = getConfig().getLong("economy.interest.compoundPeriodSeconds", 3600);
        // Dollars are rounded to whole cents, and negative values are clamped to 0. For example,
        // 12.345 gives `round(1234.5)` = 1235 cents.
        long minBalCents = Math.max(0L, Math.round(getConfig().getDouble("economy.interest.minBalanceDollars", 0.0) * 100.0));
        double maxDollars = getConfig().getDouble("economy.interest.maxBalanceDollars", -1.0);
        // Any negative setting, including the default of -1.0, becomes -1 cents and is passed on
        // unchanged. Non-negative values are rounded to cents the same way as the minimum.
        long maxBalCents = maxDollars < 0 ? -1L : Math.max(0L, Math.round(maxDollars * 100.0));
        long interestOnlineEverySec = getConfig().getLong("economy.interest.applyOnlineEverySeconds", 600);
        InterestSettings interest = new InterestSettings(interestEnabled, apy, compoundSec, minBalCents, maxBalCents);

        // Market config
        double minPriceDollars = getConfig().getDouble("market.minPriceDollars", 0.01);
        boolean tradeByMaterialOnly = getConfig().getBoolean("market.tradeByMaterialOnly", true);
        int maxOpenOrders = getConfig().getInt("market.maxOpenOrdersPerPlayer", 50);

        // Pricing/history config
        boolean histEnabled = getConfig().getBoolean("market.pricing.history.enabled", true);
        int bucketSeconds = getConfig().getInt("market.pricing.history.bucketSeconds", 300);
        int retention = getConfig().getInt("market.pricing.history.retentionBuckets", 288);
        boolean snapEnabled = getConfig().getBoolean("market.pricing.snapshots.enabled", true);
        int snapEvery = getConfig().getInt("market.pricing.snapshots.everySeconds", 60);
        boolean preferMid = getConfig().getBoolean("market.pricing.snapshots.preferMidWhenAvailable", true);

        boolean smoothingEnabled = getConfig().getBoolean("market.pricing.smoothing.enabled", true);
        String smoothingTypeStr = getConfig().getString("market.pricing.smoothing.type", "EMA");
        PricingSettings.SmoothingType smoothingType;
        // The name is trimmed and upper-cased before lookup, so " sma " matches SMA. Any name that
        // is not a constant of the enum makes `valueOf` throw, and the code falls back to EMA.
        try { smoothingType = PricingSettings.SmoothingType.valueOf(smoothingTypeStr.trim().toUpperCase()); }
        catch (Exception e) { smoothingType = PricingSettings.SmoothingType.EMA; }
        int smaWindow = getConfig().getInt("market.pricing.smoothing.smaWindowBuckets", 12);
        int emaWindow = getConfig().getInt("market.pricing.smoothing.emaWindowBuckets", 12);

        // Floors keep the settings sane: buckets of at least 30 seconds, at least 24 retained
        // buckets, snapshots at least every 10 seconds, and windows of at least 1 bucket. With the
        // defaults, 288 buckets of 300 seconds cover 86,400 seconds, which is one day. A
        // configured bucket of 10 seconds becomes 30.
        PricingSettings pricing = new PricingSettings(histEnabled, Math.max(30, bucketSeconds), Math.max(24, retention),
                snapEnabled, Math.max(10, snapEvery), preferMid,
                smoothingEnabled, smoothingType, Math.max(1, smaWindow), Math.max(1, emaWindow));

        // One fee policy object is built from the config and shared by both the market and the
        // store.
        FeePolicy feePolicy = new FeePolicy(getConfig());

        boolean allowWithdrawEmeralds = getConfig().getBoolean("economy.allowWithdrawEmeralds", true);
        boolean storeEnabled = getConfig().getBoolean("store.enabled", true);
        int storeMaxListings = getConfig().getInt("store.maxListingsPerPlayer", 25);
        boolean storeBlockIllegal = getConfig().getBoolean("store.blockIllegalItems", false);

        // Notifications
        notifications = new NotificationService(this, getConfig());

        moneyItem = new MoneyItem(this);
        // The economy is built with the fixed emerald price in cents and the interest settings.
        // The market needs it, and so do most of the services that follow.
        economy = new EconomyService(this, moneyItem, emeraldPriceCents, interest);

        // Credit + anti-abuse
        credit = new CreditService(this, getConfig());
        creditPolicy = new CreditPolicyService(credit, getConfig());
        antiAbuse = new AntiAbuseService(this, credit, getConfig());

        market = new MarketService(this, economy, feePolicy, pricing, treasury, minPriceDollars, tradeByMaterialOnly, maxOpenOrders);

        // Dynamic emerald conversion rate
        emeraldRate = new DynamicEmeraldRateService(this, market, getConfig(), emeraldPriceCents);
        // The dynamic rate is attached to the economy only when the rate service reports it is
        // meant for bank conversion. Otherwise the economy is left without this provider.
        if (emeraldRate.useForBankConversion()) {
            economy.setEmeraldRateProvider(emeraldRate);
        }

        store = new StoreService(this, economy, feePolicy, treasury, storeEnabled, storeMaxListings, storeBlockIllegal);

        // Treasury + loans + company groups
        treasuryService = new TreasuryService(this, economy, treasury, getConfig());
        loanService = new LoanService(this, economy, market, credit, treasuryService, getConfig());
        companyService = new CompanyService(this, economy);

        // Wire services for notifications / treasury side-effects
        market.setNotifications(notifications);
        antiAbuse.setNotifications(notifications);
        treasuryService.setNotifications(notifications);
        loanService.setNotifications(notifications);
        companyService.setNotifications(notifications);
        companyService.setLoanService(loanService);
        market.setCreditService(credit);
        store.setCreditService(credit);
        market.setCreditPolicy(creditPolicy);
        store.setCreditPolicy(creditPolicy);
        market.setAntiAbuse(antiAbuse);
        store.setAntiAbuse(antiAbuse);
        market.setTreasuryAccounting(treasuryService);
        store.setTreasuryAccounting(treasuryService);

        prompts = new ChatPromptManager(this);
        homes = new HomeService(this);
        tpa = new TpaManager(this, tpaTimeout);

        // Storage is initialised in this fixed order. The first exception skips the remaining
        // `init` calls, logs the message, disables the plugin and returns. Commands, listeners,
        // the rate loop and every background task are therefore never registered after a failed
        // start.
        try {
            economy.init();
            credit.init();
            antiAbuse.init();
            market.init();
            store.init();
            treasuryService.init();
            loanService.init();
            companyService.init();
        } catch (Exception e) {
            getLogger().severe("Failed to init database: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Start rate refresh loop
        emeraldRate.start();

        // Commands
        TpaCommands tpaCmd = new TpaCommands(tpa);
        // These three commands share one handler instance, which holds the teleport-request
        // manager created with the configured timeout (60 seconds by default).
        getCommand("tpa").setExecutor(tpaCmd);
        getCommand("tpa").setTabCompleter(tpaCmd);
        getCommand("tpaccept").setExecutor(tpaCmd);
        getCommand("tpaccept").setTabCompleter(tpaCmd);
        getCommand("tpdeny").setExecutor(tpaCmd);
        getCommand("tpdeny").setTabCompleter(tpaCmd);

        // The bank command receives the flag that controls whether emeralds may be withdrawn.
        BankCommand bank = new BankCommand(economy, allowWithdrawEmeralds);
        getCommand("bank").setExecutor(bank);
        getCommand("bank").setTabCompleter(bank);
        getCommand("balance").setExecutor(new BalanceCommand(economy));

        chartMaps = new ChartMapService(this, market);

        // Market Stats UI chart defaults
        boolean statsAxesDefault = getConfig().getBoolean("market.stats.chartMap.defaultShowAxes", true);
        boolean statsLegendDefault = getConfig().getBoolean("market.stats.chartMap.defaultShowLegend", true);

        // One stats GUI instance is shared by the market GUI, the market command and the optional
        // market-stats command. It is registered as a listener only once, further down.
        marketStatsGui = new MarketStatsGui(market, economy, emeraldRate, prompts, chartMaps, statsAxesDefault, statsLegendDefault);
        MarketGui marketGui = new MarketGui(market, economy, prompts, marketStatsGui);
        orderBookGui = new OrderBookGui(market, credit, creditPolicy, prompts);
        MarketCommand marketCommand = new MarketCommand(marketGui, marketStatsGui, orderBookGui, market, credit, creditPolicy);
        getCommand("market").setExecutor(marketCommand);
        getCommand("market").setTabCompleter(marketCommand);

        // Optional market stats command
        MarketStatsCommand marketStatsCommand = new MarketStatsCommand(marketStatsGui);
        // `getCommand` returns null for a command that the plugin descriptor does not declare.
        // Each optional command is therefore wired only when that lookup succeeds.
        if (getCommand("marketstats") != null) {
            getCommand("marketstats").setExecutor(marketStatsCommand);
            getCommand("marketstats").setTabCompleter(marketStatsCommand);
        }

        StoreGui storeGui = new StoreGui(store, economy, prompts);
        getCommand("store").setExecutor(new StoreCommand(storeGui));

        // Home commands
        HomeCommands homeCommands = new HomeCommands(homes);
        if (getCommand("sethome") != null) {
            getCommand("sethome").setExecutor(homeCommands);
            getCommand("sethome").setTabCompleter(homeCommands);
        }
        if (getCommand("home") != null) {
            getCommand("home").setExecutor(homeCommands);
            getCommand("home").setTabCompleter(homeCommands);
        }


        // Credit score command
        if (getCommand("creditscore") != null) {
            // The credit-score command's default history limit comes from config, falling back to
            // 10 entries.
            CreditScoreCommand cs = new CreditScoreCommand(credit, creditPolicy, getConfig().getInt("credit.transparency.defaultHistoryLimit", 10));
            getCommand("creditscore").setExecutor(cs);
            getCommand("creditscore").setTabCompleter(cs);
        }

        // Loan command + GUI
        loanGui = new LoanGui(this, loanService, treasuryService, prompts);
        if (getCommand("loan") != null) {
            LoanCommand loanCmd = new LoanCommand(loanService, treasuryService, loanGui);
            getCommand("loan").setExecutor(loanCmd);
            getCommand("loan").setTabCompleter(loanCmd);
        }

        // Company command + GUI
        companyGui = new CompanyGui(companyService, prompts);
        if (getCommand("company") != null) {
            CompanyCommand companyCmd = new CompanyCommand(companyService, companyGui);
            getCommand("company").setExecutor(companyCmd);
            getCommand("company").setTabCompleter(companyCmd);
        }

        // Export tool
        if (getCommand("esexport") != null) {
            AdminExportCommand ex = new AdminExportCommand(this);
            getCommand("esexport").setExecutor(ex);
            getCommand("esexport").setTabCompleter(ex);
        }

        // Treasury admin command
        if (getCommand("treasury") != null) {
            TreasuryCommand treasuryCmd = new TreasuryCommand(treasuryService);
            getCommand("treasury").setExecutor(treasuryCmd);
            getCommand("treasury").setTabCompleter(treasuryCmd);
        }

        // Diagnostics
        if (getCommand("esdiag") != null) {
            // The diagnostics command receives the config and almost every service instance, so it
            // can inspect them directly.
            DiagnosticsCommand diag = new DiagnosticsCommand(this, getConfig(),
                    economy, market, store, credit, antiAbuse, treasuryService, loanService, companyService, emeraldRate);
            getCommand("esdiag").setExecutor(diag);
            getCommand("esdiag").setTabCompleter(diag);
        }

        // Events
        getServer().getPluginManager().registerEvents(prompts, this);
        getServer().getPluginManager().registerEvents(marketGui, this);
        getServer().getPluginManager().registerEvents(orderBookGui, this);
        getServer().getPluginManager().registerEvents(marketStatsGui, this);
        getServer().getPluginManager().registerEvents(storeGui, this);
        getServer().getPluginManager().registerEvents(new MarketDeliveryListener(market), this);
        getServer().getPluginManager().registerEvents(new CreditActivityListener(credit), this);
        if (loanGui != null) getServer().getPluginManager().registerEvents(loanGui, this);
        if (companyGui != null) getServer().getPluginManager().registerEvents(companyGui, this);

        // Periodic randomized difficulty
        if (getConfig().getBoolean("difficulty.enabled", true)) {
            // The period is given in seconds, and the scheduler counts 20 ticks per second. The
            // default of 3600 seconds becomes 72,000 ticks. A period of zero or less still yields
            // the floor of 20 ticks, which is one second.
            long periodSeconds = getConfig().getLong("difficulty.periodSeconds", 60L * 60L);
            double wEasy = getConfig().getDouble("difficulty.weights.easy", 0.45);
            double wNormal = getConfig().getDouble("difficulty.weights.normal", 0.35);
            double wHard = getConfig().getDouble("difficulty.weights.hard", 0.20);
            long ticks = Math.max(20L, periodSeconds * 20L);
            // The randomizer runs on the main server thread, first after one full period and then
            // every period. It receives the three weights exactly as configured.
            getServer().getScheduler().runTaskTimer(this,
                    new DifficultyRandomizer(this, wEasy, wNormal, wHard),
                    ticks, ticks);
        }

        // Optional: apply interest to online players
        if (interest.enabled() && interestOnlineEverySec > 0) {
            // With the default of 600 seconds, interest is applied every 12,000 ticks. A setting
            // of zero or less turns the task off through the condition above.
            long ticks = Math.max(20L, interestOnlineEverySec * 20L);
            // This task runs off the main server thread. It walks the players online at each run
            // and applies interest to each one.
            getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
                for (Player p : getServer().getOnlinePlayers()) {
                    // Each player gets a separate try block. An exception for one player is
                    // swallowed so that the rest still receive interest during that run.
                    try {
                        economy.applyInterest(p.getUniqueId());
                    } catch (Exception ignored) {}
                }
            }, ticks, ticks);
        }

        // The pricing tasks and the loan and company background tasks start last. By this point
        // storage, wiring and listeners are all in place.
        market.startPricingTasks();

        // Background tasks
        loanService.startTasks();
        companyService.startTasks();

        getLogger().info("EmeraldStandard 1.1.3 enabled.");
    }

    @Override
    public void onDisable() {
        // Every shutdown step has its own try block. A failure to close one service is ignored, so
        // the steps after it still run. The store, market and economy are closed and homes are
        // saved first. After that the company, loan, treasury, anti-abuse and credit services are
        // closed.
        try { if (store != null) store.close(); } catch (Exception ignored) {}
        try { if (market != null) market.close(); } catch (Exception ignored) {}
        try { if (economy != null) economy.close(); } catch (Exception ignored) {}
        try { if (homes != null) homes.save(); } catch (Exception ignored) {}

        try { if (companyService != null) companyService.close(); } catch (Exception ignored) {}
        try { if (loanService != null) loanService.close(); } catch (Exception ignored) {}
        try { if (treasuryService != null) treasuryService.close(); } catch (Exception ignored) {}
        try { if (antiAbuse != null) antiAbuse.close(); } catch (Exception ignored) {}
        try { if (credit != null) credit.close(); } catch (Exception ignored) {}

        getLogger().info("EmeraldStandard disabled.");
    }
}
