/*
 * Handles an admin-only command that prints the plugin version, the config version, the emerald
 * price and rate, the company count, and one on/off line for each of five services. Service
 * figures come from a supplier that line() calls only when that service is on, so a service that
 * is off is never asked for them. Both messages and money values go through TextUtil and money()
 * for consistent formatting.
 */
package com.example.emeraldstandard.debug;

import com.example.emeraldstandard.abuse.AntiAbuseService;
import com.example.emeraldstandard.company.CompanyService;
import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.economy.DynamicEmeraldRateService;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.loan.LoanService;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.store.StoreService;
import com.example.emeraldstandard.treasury.TreasuryService;
import com.example.emeraldstandard.util.TextUtil;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/** /esdiag: the version, the config version, and each service's state with its key figures. */
public final class DiagnosticsCommand implements CommandExecutor, TabCompleter {
    private final Plugin plugin;
    private final FileConfiguration cfg;
    private final EconomyService economy;
    private final StoreService store;
    private final CreditService credit;
    private final AntiAbuseService antiAbuse;
    private final TreasuryService treasury;
    private final LoanService loans;
    private final CompanyService companies;
    private final DynamicEmeraldRateService emeraldRate;

    public DiagnosticsCommand(Plugin plugin, FileConfiguration cfg, EconomyService economy, MarketService market,
                              StoreService store, CreditService credit, AntiAbuseService antiAbuse, TreasuryService treasury,
                              LoanService loans, CompanyService companies, DynamicEmeraldRateService emeraldRate) {
        this.plugin = plugin;
        this.cfg = cfg;
        this.economy = economy;
        this.store = store;
        this.credit = credit;
        this.antiAbuse = antiAbuse;
        this.treasury = treasury;
        this.loans = loans;
        this.companies = companies;
        this.emeraldRate = emeraldRate;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true even on refusal stops Bukkit from also printing the command's usage text.
        if (!sender.hasPermission("emeraldstandard.admin")) {
            sender.sendMessage(TextUtil.warn("You don't have permission."));
            return true;
        }
        // Bukkit's getInt gives 0 when configVersion is missing.
        sender.sendMessage(TextUtil.info("EmeraldStandard " + plugin.getDescription().getVersion() + ", configVersion " + cfg.getInt("configVersion")));
        // The fixed emerald price and the current rate are shown side by side, together with the
        // mode the rate follows.
        sender.sendMessage(TextUtil.info("Economy: emerald price " + money(economy.emeraldPriceCents())
                + ", rate " + money(emeraldRate.currentRateCents()) + " (" + emeraldRate.mode() + ")"));
        sender.sendMessage(TextUtil.info("Companies: " + companies.listCompanyNames().size()));
        // Figures are read only from a service that is on; one that is off may have no database.
        line(sender, "Store", store.isEnabled(), () -> "listings " + store.listingCount());
        line(sender, "Credit", credit.isEnabled(), () -> "");
        line(sender, "Anti-abuse", antiAbuse.isEnabled(), () -> "");
        line(sender, "Treasury", treasury.isEnabled(), () -> "balance " + money(treasury.balanceCents()));
        line(sender, "Loans", loans.isEnabled(), () -> String.valueOf(loans.debugStats()));
        return true;
    }

    /**
     * Example: an enabled service with empty figures prints "Credit: on", while one with figures
     * prints "Store: on, listings 12".
     */
    private static void line(CommandSender sender, String name, boolean on, Supplier<String> figures) {
        String f = on ? figures.get() : "";
        sender.sendMessage(TextUtil.info(name + ": " + (on ? "on" : "off") + (f.isEmpty() ? "" : ", " + f)));
    }

    /**
     * Locale.ROOT keeps the decimal point a dot: 12345 cents prints as "$123.45".
     */
    private static String money(long cents) {
        return String.format(Locale.ROOT, "$%.2f", cents / 100.0);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // The command takes no arguments, so there are no suggestions.
        return List.of();
    }
}
