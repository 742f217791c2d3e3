/*
 * Serves the /creditscore command. onCommand picks a subcommand from the first argument,
 * resolveTarget decides whose data to show, and the send methods render CreditService summaries,
 * flags and ledger rows as Adventure text components. Tier multipliers come from an optional
 * CreditPolicyService and are skipped or reported unavailable when it is null. The set, adjust and
 * recalc subcommands require emeraldstandard.admin and write through CreditService, while the rest
 * only read. A first argument that is not a subcommand is taken as a player name for the plain
 * summary, and onTabComplete suggests subcommands, online names and history limits.
 */
package com.example.emeraldstandard.credit;

import com.example.emeraldstandard.util.TextUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class CreditScoreCommand implements CommandExecutor, TabCompleter {

    private final CreditService credit;
    /**
     * Null when built with the one-argument constructor; explain then omits its tier-effects line
     * and tiers prints a warning.
     */
    private final CreditPolicyService policy;
    private final int defaultHistoryLimit;

    public CreditScoreCommand(CreditService credit) {
        this(credit, null, 10);
    }

    public CreditScoreCommand(CreditService credit, CreditPolicyService policy, int defaultHistoryLimit) {
        this.credit = credit;
        this.policy = policy;
        // Clamped so a configured 0 or negative limit becomes 1.
        this.defaultHistoryLimit = Math.max(1, defaultHistoryLimit);
    }

    /**
     * Delegates to CreditService, so tier names here match those the service reports.
     */
    public static String tierName(int score) {
        return CreditService.tierName(score);
    }

    /**
     * Checked from the top, so the first threshold reached wins: 850 fails 1000 but passes 800 and
     * is DARK_GREEN, and anything under 400, negatives included, is RED.
     */
    public static NamedTextColor tierColor(int score) {
        if (score >= 1000) return NamedTextColor.GREEN;
        if (score >= 800) return NamedTextColor.DARK_GREEN;
        if (score >= 600) return NamedTextColor.YELLOW;
        if (score >= 400) return NamedTextColor.GOLD;
        return NamedTextColor.RED;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length > 0) {
            // Lower-cased so EXPLAIN and Explain match the case labels.
            String sub = args[0].toLowerCase(Locale.ROOT);

            // Every case returns. A first word that matches none of them leaves the switch and
            // falls through to the summary below, where it is read as a player name.
            switch (sub) {
                case "explain" -> {
                    UUIDHolder target = resolveTarget(sender, args, 1);
                    if (target == null) return true;
                    sendExplain(sender, target.id(), target.name());
                    return true;
                }
                case "history", "events" -> {
                    // A lone number after the subcommand is the limit for the sender's own ledger.
                    boolean limitOnly = args.length == 2 && args[1].matches("\\d+");
                    // For example, history 20 reads the sender's own ledger with limit 20. history
                    // Steve 20 targets Steve at index 1, for admins, and reads the limit from
                    // index 2.
                    UUIDHolder target = resolveTarget(sender, args, limitOnly ? 2 : 1);
                    if (target == null) return true;
                    // Otherwise, if args[1] is not a subcommand word, it is taken as the player name
                    // and the limit is read from args[2]; else the limit is read from args[1]. An
                    // unparseable limit keeps the default.
                    int limitArgIndex = args.length > 1 && !limitOnly && !isSub(args[1]) ? 2 : 1;
                    int limit = defaultHistoryLimit;
                    if (args.length > limitArgIndex) {
                        // A non-numeric limit keeps the default; a parsed zero or negative value
                        // is passed on to recentEvents unchanged.
                        try { limit = Integer.parseInt(args[limitArgIndex]); } catch (Exception ignored) {}
                    }
                    sendHistory(sender, target.id(), target.name(), limit);
                    return true;
                }
                case "fairness" -> {
                    UUIDHolder target = resolveTarget(sender, args, 1);
                    if (target == null) return true;
                    sendFairness(sender, target.id(), target.name());
                    return true;
                }
                case "tiers", "policy" -> {
                    sendTierPolicy(sender);
                    return true;
                }
                case "set" -> {
                    if (!sender.hasPermission("emeraldstandard.admin")) {
                        sender.sendMessage("No permission.");
                        return true;
                    }
                    // set needs a name and a score; any further arguments are ignored.
                    if (args.length < 3) {
                        sender.sendMessage("Usage: /creditscore set <player> <score>");
                        return true;
                    }
                    // The name is not checked against known players; the UUID from this lookup
                    // receives the score, and safeName prints unknown when the profile has no
                    // name.
                    OfflinePlayer t = Bukkit.getOfflinePlayer(args[1]);
                    int score;
                    try { score = Integer.parseInt(args[2]); } catch (NumberFormatException e) {
                        sender.sendMessage("Invalid score.");
                        return true;
                    }
                    // The actor UUID is the sender's for a player and null for console, and the
                    // reason text names the sender.
                    credit.setScore(t.getUniqueId(), score, "admin set by " + sender.getName(), sender instanceof Player p ? p.getUniqueId() : null);
                    sender.sendMessage(TextUtil.ok("Credit score base set for " + safeName(t) + "."));
                    return true;
                }
                case "adjust" -> {
                    if (!sender.hasPermission("emeraldstandard.admin")) {
                        sender.sendMessage("No permission.");
                        return true;
                    }
                    if (args.length < 4) {
                        sender.sendMessage("Usage: /creditscore adjust <player> <delta> <reason>");
                        return true;
                    }
                    OfflinePlayer t = Bukkit.getOfflinePlayer(args[1]);
                    int delta;
                    try { delta = Integer.parseInt(args[2]); } catch (NumberFormatException e) {
                        sender.sendMessage("Invalid delta.");
                        return true;
                    }
                    // Everything from the fourth argument on forms the reason: adjust Steve -50
                    // late payment gives delta -50 and reason late payment.
                    String reason = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
                    credit.adjustScore(t.getUniqueId(), delta, reason, sender instanceof Player p ? p.getUniqueId() : null);
                    sender.sendMessage(TextUtil.ok("Adjusted " + safeName(t) + " by " + (delta >= 0 ? "+" : "") + delta + "."));
                    return true;
                }
                case "recalc" -> {
                    if (!sender.hasPermission("emeraldstandard.admin")) {
                        sender.sendMessage("No permission.");
                        return true;
                    }
                    // recalc needs only a player name or the word all, so two arguments suffice.
                    if (args.length < 2) {
                        sender.sendMessage("Usage: /creditscore recalc <player|all>");
                        return true;
                    }
                    // Case-insensitive, so a player literally named all cannot be recalculated
                    // singly through this subcommand.
                    if (args[1].equalsIgnoreCase("all")) {
                        int n = credit.recalcAll();
                        sender.sendMessage(TextUtil.ok("Recalculated " + n + " credit profile(s)."));
                        return true;
                    }
                    OfflinePlayer t = Bukkit.getOfflinePlayer(args[1]);
                    int s = credit.recalc(t.getUniqueId());
                    sender.sendMessage(TextUtil.ok("Recalculated " + safeName(t) + " => " + s));
                    return true;
                }
                case "flags" -> {
                    UUIDHolder target = resolveTarget(sender, args, 1);
                    if (target == null) return true;
                    sendFlags(sender, target.id(), target.name());
                    return true;
                }
            }
        }

        // default: /creditscore [player]
        UUIDHolder target = resolveTarget(sender, args, 0);
        // resolveTarget at index 0 reads the first argument as a name, so /creditscore Steve shows
        // Steve's summary to an admin.
        if (target == null) return true;
        sendSummary(sender, target.id(), target.name());
        return true;
    }

    private void sendSummary(CommandSender sender, UUID id, String name) {
        // Uses one summary for every line; score and tier are coloured by tierColor, and the trend
        // is green when zero or above.
        CreditService.Summary s = credit.summary(id);
        sender.sendMessage(TextUtil.info("Credit score" + (name != null ? " for " + name : "") + ":"));
        sender.sendMessage(Component.text("Score: ", NamedTextColor.GRAY)
                .append(Component.text(s.score(), tierColor(s.score())))
                .append(Component.text(" (" + s.tier() + ")", tierColor(s.score()))));
        sender.sendMessage(Component.text("Trend (7d): ", NamedTextColor.GRAY)
                .append(Component.text((s.trend7d() >= 0 ? "+" : "") + s.trend7d() + " points", (s.trend7d() >= 0 ? NamedTextColor.GREEN : NamedTextColor.RED)))
                .append(Component.text(" (" + s.trendLabel() + ")", NamedTextColor.DARK_GRAY)));
        sender.sendMessage(Component.text("Next tier progress: ", NamedTextColor.GRAY)
                .append(Component.text(String.format(Locale.ROOT, "%.1f%%", s.nextTierProgressPct()), NamedTextColor.AQUA))
                .append(Component.text(" -> " + s.nextTierLabel(), NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("Transparency tools: /creditscore explain | history | fairness | flags", NamedTextColor.DARK_GRAY));
    }

    /**
     * Shows the parts that summary exposes, in order: base, ledger net, maturity multiplier, final
     * score, trend and next-tier progress. Tier effects follow when a policy exists, then the
     * active flags.
     */
    private void sendExplain(CommandSender sender, UUID id, String name) {
        CreditService.Summary s = credit.summary(id);
        CreditService.FlagSnapshot f = credit.flags(id);
        sender.sendMessage(TextUtil.info("Credit score system explanation" + (name == null ? "" : " for " + name) + " (component breakdown):"));
        sender.sendMessage(Component.text("1) Base score: ", NamedTextColor.GRAY).append(Component.text(s.baseScore(), NamedTextColor.GOLD)));
        sender.sendMessage(Component.text("2) Event ledger net (credit_events): ", NamedTextColor.GRAY)
                .append(Component.text((s.eventDeltaNet() >= 0 ? "+" : "") + s.eventDeltaNet(), s.eventDeltaNet() >= 0 ? NamedTextColor.GREEN : NamedTextColor.RED)));
        sender.sendMessage(Component.text("3) Activity maturity bonus: ", NamedTextColor.GRAY)
                .append(Component.text("x" + String.format(Locale.ROOT, "%.2f", s.maturityMultiplier()) + " (" + s.activeDays() + " active day(s))", NamedTextColor.AQUA)));
        sender.sendMessage(Component.text("4) Final score: ", NamedTextColor.GRAY)
                .append(Component.text(s.score() + " (" + s.tier() + ")", tierColor(s.score()))));
        sender.sendMessage(Component.text("5) Trend (7d): ", NamedTextColor.GRAY)
                .append(Component.text((s.trend7d() >= 0 ? "+" : "") + s.trend7d() + " from recent ledger events", NamedTextColor.YELLOW)));
        sender.sendMessage(Component.text("6) Next tier progress: ", NamedTextColor.GRAY)
                .append(Component.text(String.format(Locale.ROOT, "%.1f%%", s.nextTierProgressPct()) + " -> " + s.nextTierLabel(), NamedTextColor.YELLOW)));
        if (policy != null) {
            sender.sendMessage(Component.text("7) Tier policy effects: " + policy.fairnessTooltip(id), NamedTextColor.AQUA));
        }
        // An empty flag list prints the label with nothing after it.
        sender.sendMessage(Component.text("Anti-abuse flags: " + String.join(", ", f.activeFlags()), NamedTextColor.DARK_GRAY));
    }

    private void sendHistory(CommandSender sender, UUID id, String name, int limit) {
        // The header reports how many rows came back, which may be fewer than the limit asked for.
        List<CreditService.EventView> rows = credit.recentEvents(id, limit);
        sender.sendMessage(TextUtil.info("Credit event ledger" + (name == null ? "" : " for " + name) + " (latest " + rows.size() + "):"));
        if (rows.isEmpty()) {
            sender.sendMessage(TextUtil.warn("No credit events recorded yet."));
            return;
        }
        // Built per call and formatted in the JVM's default time zone; Date reads createdAt as
        // epoch milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (CreditService.EventView e : rows) {
            String delta = (e.delta() >= 0 ? "+" : "") + e.delta();
            // Fields are pipe-separated; a null reason prints as an empty last field, and notional
            // cents go through money.
            String line = sdf.format(new Date(e.createdAt()))
                    + " | " + e.eventType()
                    + " | " + delta
                    + " | notional=" + money(e.notionalCents())
                    + " | cp=" + e.counterpartyName()
                    + " | " + (e.reason() == null ? "" : e.reason());
            sender.sendMessage(Component.text(line, NamedTextColor.GRAY));
        }
    }

    /**
     * Combines tier, score, trend, policy multipliers and flags with fixed explanatory notes; the
     * notes are static text and read no config.
     */
    private void sendFairness(CommandSender sender, UUID id, String name) {
        CreditService.Summary s = credit.summary(id);
        CreditService.FlagSnapshot flags = credit.flags(id);
        sender.sendMessage(TextUtil.info("Credit fairness / transparency" + (name == null ? "" : " for " + name) + ":"));
        sender.sendMessage(Component.text("Tier: " + s.tier() + " | Score: " + s.score() + " | Trend 7d: " + (s.trend7d() >= 0 ? "+" : "") + s.trend7d(), NamedTextColor.YELLOW));
        if (policy != null) {
            sender.sendMessage(Component.text(policy.fairnessTooltip(id), NamedTextColor.AQUA));
        }
        sender.sendMessage(Component.text("Active flags: " + String.join(", ", flags.activeFlags()), NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Fairness notes:", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("- Score uses base + event ledger + maturity multiplier (configurable).", NamedTextColor.DARK_GRAY));
        sender.sendMessage(Component.text("- Anti-abuse controls can reduce score gains or add penalties for suspicious patterns.", NamedTextColor.DARK_GRAY));
        sender.sendMessage(Component.text("- Admin adjustments are recorded in the event ledger and visible in /creditscore history.", NamedTextColor.DARK_GRAY));
        sender.sendMessage(Component.text("- Use /creditscore tiers to inspect configured tier effects.", NamedTextColor.DARK_GRAY));
    }

    private void sendTierPolicy(CommandSender sender) {
        sender.sendMessage(TextUtil.info("Credit tier policy transparency (configured effects):"));
        if (policy == null) {
            sender.sendMessage(TextUtil.warn("Credit policy service unavailable."));
            return;
        }
        // Keys are the policy map's upper-case tier names, so the sorted order is BAD, GOOD,
        // GREAT, OKAY, TERRIBLE.
        ArrayList<String> keys = new ArrayList<>(policy.allTierEffects().keySet());
        keys.sort(String::compareToIgnoreCase);
        for (String k : keys) {
            CreditPolicyService.TierEffects t = policy.allTierEffects().get(k);
            sender.sendMessage(Component.text(
                    k + ": buyTax x" + fmt(t.buyTaxMultiplier())
                            + ", sellTax x" + fmt(t.sellTaxMultiplier())
                            + ", listing x" + fmt(t.listingFeeMultiplier())
                            + ", orderLimit x" + fmt(t.openOrderLimitMultiplier())
                            + ", storeLimit x" + fmt(t.storeListingLimitMultiplier()),
                    NamedTextColor.GRAY));
        }
    }

    private void sendFlags(CommandSender sender, UUID id, String name) {
        CreditService.FlagSnapshot f = credit.flags(id);
        // Falls back to the word player when no name is known, and each metric is then printed as
        // one key: value line.
        sender.sendMessage(TextUtil.info("Credit flags for " + (name == null ? "player" : name) + ": " + String.join(", ", f.activeFlags())));
        for (Map.Entry<String, String> e : f.metrics().entrySet()) {
            sender.sendMessage(Component.text("- " + e.getKey() + ": " + e.getValue(), NamedTextColor.GRAY));
        }
    }

    /**
     * Returns the player to act on, or null after messaging the sender. A non-subcommand word at
     * argIndex names a target, and only admins may use it. A player without the permission
     * silently gets their own data instead, and console without it is refused. With no name given,
     * a player sender targets themselves and console is refused.
     */
    private UUIDHolder resolveTarget(CommandSender sender, String[] args, int argIndex) {
        // A subcommand word at this index is not a name, so explain history resolves to the
        // sender.
        if (args.length > argIndex && !isSub(args[argIndex])) {
            // explicit player name given; only admins may look up someone else
            if (!sender.hasPermission("emeraldstandard.admin")) {
                if (sender instanceof Player p) return new UUIDHolder(p.getUniqueId(), p.getName());
                sender.sendMessage(TextUtil.warn("Console must specify a player."));
                return null;
            }
            OfflinePlayer t = Bukkit.getOfflinePlayer(args[argIndex]);
            // safeName gives unknown when the profile has no stored name, while the UUID is still
            // used.
            return new UUIDHolder(t.getUniqueId(), safeName(t));
        }
        if (sender instanceof Player p) {
            return new UUIDHolder(p.getUniqueId(), p.getName());
        }
        sender.sendMessage("Console must specify a player.");
        return null;
    }

    private static boolean isSub(String s) {
        if (s == null) return false;
        String n = s.toLowerCase(Locale.ROOT);
        // Includes the alias words events and policy so neither is mistaken for a player name.
        return Set.of("explain", "history", "events", "fairness", "tiers", "policy", "set", "adjust", "recalc", "flags").contains(n);
    }

    private static String safeName(OfflinePlayer p) {
        return p != null && p.getName() != null ? p.getName() : "unknown";
    }

    private static String fmt(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    private static String money(long cents) {
        // Converts cents to a dollar string: 12345 becomes $123.45 and -50 becomes $-0.50.
        return String.format(Locale.ROOT, "$%.2f", cents / 100.0);
    }

    /**
     * Pairs the resolved UUID with a display name for the send methods.
     */
    private record UUIDHolder(UUID id, String name) {}

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // First argument: the public subcommands, plus set, adjust and recalc for senders holding
        // emeraldstandard.admin.
        if (args.length == 1) {
            List<String> out = new ArrayList<>(List.of("explain", "history", "fairness", "tiers", "flags"));
            if (sender.hasPermission("emeraldstandard.admin")) {
                out.addAll(List.of("set", "adjust", "recalc"));
            }
            return out;
        }
        // Second argument: recalc offers all, and the other listed subcommands offer sorted online
        // player names.
        if (args.length == 2 && List.of("set", "adjust", "recalc", "flags", "explain", "history", "fairness").contains(args[0].toLowerCase(Locale.ROOT))) {
            if (args[0].equalsIgnoreCase("recalc")) {
                return List.of("all");
            }
            return Bukkit.getOnlinePlayers().stream().map(Player::getName).sorted().collect(Collectors.toList());
        }
        // Third argument of history: sample limits.
        if (args.length == 3 && args[0].equalsIgnoreCase("history")) {
            return List.of("10", "20", "50");
        }
        return List.of();
    }
}
