/*
 * Handles /marketstats: resolves an optional material (emerald by default) and an optional
 * timeframe, then opens MarketStatsGui, where a null timeframe means the configured default. Bad
 * input gets a warning and no screen. Tab completion offers materials for the first argument and
 * timeframe names for the second.
 */
package com.example.emeraldstandard.market.stats;

import com.example.emeraldstandard.market.gui.MarketCommand;
import com.example.emeraldstandard.util.TextUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /marketstats [material] [timeframe]: opens the statistics screen, of emerald when no
 * material is named and over the configured timeframe when none is named.
 */
public final class MarketStatsCommand implements CommandExecutor, TabCompleter {
    private final MarketStatsGui gui;

    public MarketStatsCommand(MarketStatsGui gui) {
        this.gui = gui;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Players only.");
            return true;
        }
        // The material rules are shared with /market, so air and materials that cannot be held are
        // refused here too.
        Material m = args.length >= 1 ? MarketCommand.material(args[0]) : Material.EMERALD;
        if (m == null) {
            p.sendMessage(TextUtil.warn("Unknown material: " + args[0]));
            return true;
        }
        MarketTimeframe tf = null;
        if (args.length >= 2) {
            // By name (H1) or by label (1H).
            tf = Arrays.stream(MarketTimeframe.values())
                    .filter(t -> t.name().equalsIgnoreCase(args[1]) || t.label.equalsIgnoreCase(args[1])).findFirst().orElse(null);
            if (tf == null) {
                // The reply lists the enum names, which are accepted as well as the labels.
                p.sendMessage(TextUtil.warn("Unknown timeframe: " + args[1] + " (" + Arrays.toString(MarketTimeframe.values()) + ")"));
                return true;
            }
        }
        gui.open(p, m, tf);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        Stream<String> options = switch (args.length) {
            // Lists the same materials that MarketCommand.material accepts.
            case 1 -> Arrays.stream(Material.values()).filter(m -> m != Material.AIR && m.isItem()).map(m -> m.name().toLowerCase(Locale.ROOT));
            // Only the names are offered, although labels are also accepted when typed.
            case 2 -> Arrays.stream(MarketTimeframe.values()).map(Enum::name);
            default -> Stream.empty();
        };
        // Both the typed text and the options are upper-cased, so "dia" and "DIA" match the same
        // entries.
        String typed = args.length == 0 ? "" : args[args.length - 1].toUpperCase(Locale.ROOT);
        return options.filter(s -> s.toUpperCase(Locale.ROOT).startsWith(typed)).toList();
    }
}
