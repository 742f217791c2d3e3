/*
 * Handles the /market command and its tab completion for players, checking argument counts,
 * resolving the material named second and sending each subcommand to the screens or to
 * MarketService. The static helpers place and instant are also called by MarketGui's chat prompts,
 * so typed commands and screen clicks report results in the same words. The parsing helpers turn
 * unreadable input into fixed values (0 for a quantity, a caller-given default for money) instead
 * of throwing, which leaves the service to accept or refuse what reaches it. The material and
 * money helpers are shared with the statistics screens and command.
 */
package com.example.emeraldstandard.market.gui;

import com.example.emeraldstandard.credit.CreditPolicyService;
import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.market.Order;
import com.example.emeraldstandard.market.Side;
import com.example.emeraldstandard.market.stats.MarketStatsGui;
import com.example.emeraldstandard.util.TextUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /market: the market screen with no arguments, the order book and statistics screens, and
 * the trades, orders and quotes as text. Service results are shown as success when null, else as
 * the warning they carry.
 */
public final class MarketCommand implements CommandExecutor, TabCompleter {
    /**
     * Offered for the first argument, and its membership also gates material completion for the
     * second argument.
     */
    private static final List<String> SUBS = List.of("book", "stats", "buy", "sell", "instantbuy", "instantsell", "orders", "cancel", "price");

    private final MarketGui gui;
    private final MarketStatsGui statsGui;
    private final OrderBookGui orderBookGui;
    private final MarketService market;
    private final CreditService credit;
    private final CreditPolicyService creditPolicy;

    public MarketCommand(MarketGui gui, MarketStatsGui statsGui, OrderBookGui orderBookGui, MarketService market,
                         CreditService credit, CreditPolicyService creditPolicy) {
        this.gui = gui;
        this.statsGui = statsGui;
        this.orderBookGui = orderBookGui;
        this.market = market;
        this.credit = credit;
        this.creditPolicy = creditPolicy;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Players only.");
            return true;
        }
        if (args.length == 0) {
            gui.open(p);
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // need counts the subcommand itself: "/market buy diamond 10" has 3 arguments, fewer than
        // 4, so the usage is shown; -1 marks an unknown subcommand.
        int need = switch (sub) {
            case "buy", "sell" -> 4;
            case "instantbuy", "instantsell" -> 3;
            case "cancel", "price" -> 2;
            case "book", "stats", "orders" -> 1;
            default -> -1;
        };
        if (need < 0 || args.length < need) {
            p.sendMessage(TextUtil.warn("Usage: /market [book [material] [buy|sell|both] [page]|stats [material]|buy|sell <material> <qty> <price$>"
                    + "|instantbuy|instantsell <material> <qty>|orders|cancel <orderId>|price <material>]"));
            return true;
        }
        // Every subcommand but orders and cancel names a material second; book and stats default to emerald.
        Material m = Material.EMERALD;
        // For "price" this test always holds, since need forced at least 2 arguments.
        if (args.length >= 2 && !sub.equals("orders") && !sub.equals("cancel")) {
            m = material(args[1]);
            if (m == null) {
                p.sendMessage(TextUtil.warn("Unknown material: " + args[1]));
                return true;
            }
        }
        switch (sub) {
            case "book" -> {
                // A page can also be chosen here (counted from 1).
                Side side = args.length < 3 ? null : switch (args[2].toLowerCase(Locale.ROOT)) {
                    case "buy" -> Side.BUY;
                    case "sell" -> Side.SELL;
                    default -> null;
                };
                // "/market book diamond sell 3" opens page index 2; without a fourth argument
                // index 0 is opened.
                orderBookGui.open(p, m, side, args.length >= 4 ? parseInt(args[3]) - 1 : 0);
            }
            case "stats" -> statsGui.open(p, m, null);
            // An unreadable quantity arrives as 0 and an unreadable price as -1 cents, and the
            // service decides what to do with either.
            case "buy", "sell" -> place(market, p, m, parseInt(args[2]), parseMoneyToCents(args[3], -1L), sub.equals("buy"));
            case "instantbuy", "instantsell" -> instant(market, p, m, parseInt(args[2]), sub.equals("instantbuy"));
            case "orders" -> {
                List<Order> orders = market.playerOrders(p.getUniqueId());
                if (orders.isEmpty()) {
                    p.sendMessage(TextUtil.info("You have no open orders."));
                    return true;
                }
                p.sendMessage(TextUtil.info("Your open orders (" + orders.size() + "):"));
                for (Order o : orders) {
                    p.sendMessage(TextUtil.info(o.side + " " + o.qtyRemaining + " " + o.material.name().toLowerCase(Locale.ROOT)
                            + " @ " + money(o.limitPriceCents) + " | id " + o.id));
                }
            }
            case "cancel" -> {
                Order o;
                try {
                    // A malformed id makes UUID.fromString throw IllegalArgumentException, which
                    // is treated like an id with no order.
                    o = market.getOrder(UUID.fromString(args[1]));
                } catch (IllegalArgumentException e) {
                    o = null;
                }
                // An unknown id and a false result from cancelOrder get the same reply.
                if (o == null || !market.cancelOrder(p, o.id)) {
                    p.sendMessage(TextUtil.warn("No order of yours with id " + args[1] + "."));
                    return true;
                }
                // o was read before cancelling, so its side still picks the message.
                p.sendMessage(TextUtil.ok("Order cancelled; " + (o.side == Side.BUY ? "its escrow was refunded." : "its items were returned.")));
            }
            // Only "price" reaches here: unknown subcommands were turned away by the usage check,
            // and every other known one has its own case.
            default -> {
                MarketService.Quote q = market.quote(m);
                p.sendMessage(TextUtil.info(m.name().toLowerCase(Locale.ROOT) + ": bid " + money(q.bestBidCents()) + ", ask " + money(q.bestAskCents())
                        + ", last " + money(q.lastTradeCents()) + ", mark " + money(q.markCents()) + ", smoothed " + money(q.smoothedCents())));
                // The credit policy's two tooltips take the place of the credit score line; when
                // both services are null only the quote is sent.
                if (creditPolicy != null) {
                    p.sendMessage(TextUtil.info(creditPolicy.fairnessTooltip(p.getUniqueId())));
                    p.sendMessage(TextUtil.info(creditPolicy.shortTierTooltip(p.getUniqueId())));
                } else if (credit != null) {
                    p.sendMessage(TextUtil.info(credit.scoreLine(p.getUniqueId())));
                }
            }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) return matching(SUBS.stream(), args[0]);
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Completes from the player's own open orders, so only their ids are offered.
        if (args.length == 2 && sub.equals("cancel") && sender instanceof Player p) {
            return matching(market.playerOrders(p.getUniqueId()).stream().map(o -> o.id.toString()), args[1]);
        }
        // Materials are offered for book, stats, buy, sell, instantbuy, instantsell and price,
        // listing the same non-air held items that material() accepts.
        if (args.length == 2 && SUBS.contains(sub) && !sub.equals("orders") && !sub.equals("cancel")) {
            return matching(Arrays.stream(Material.values()).filter(m -> m != Material.AIR && m.isItem())
                    .map(m -> m.name().toLowerCase(Locale.ROOT)), args[1]);
        }
        if (args.length == 3 && sub.equals("book")) return matching(Stream.of("buy", "sell", "both"), args[2]);
        return List.of();
    }

    /** Places a limit order and tells the player how it went. */
    static void place(MarketService market, Player p, Material m, int qty, long cents, boolean buy) {
        // A null result means the order was placed; any other string is the reason it was not.
        String err = buy ? market.placeBuy(p, m, qty, cents) : market.placeSell(p, m, qty, cents);
        p.sendMessage(err == null ? TextUtil.ok((buy ? "Buy" : "Sell") + " order placed: " + qty + " " + m.name().toLowerCase(Locale.ROOT)
                + " @ " + money(cents) + ". See /market orders.") : TextUtil.warn(err));
    }

    /** Takes the best orders of the book and tells the player how it went. */
    static void instant(MarketService market, Player p, Material m, int qty, boolean buy) {
        String err = buy ? market.instantBuy(p, m, qty) : market.instantSell(p, m, qty);
        p.sendMessage(err == null ? TextUtil.ok((buy ? "Bought " : "Sold ") + qty + " " + m.name().toLowerCase(Locale.ROOT) + ".") : TextUtil.warn(err));
    }

    private static List<String> matching(Stream<String> options, String typed) {
        // The options are all lower case (subcommands, lower-cased material names and UUID
        // strings), so lower-casing the typed text makes the match ignore case.
        String t = typed.toLowerCase(Locale.ROOT);
        return options.filter(s -> s.startsWith(t)).toList();
    }

    /** An item the market trades, or null for an unknown name, air or a material that cannot be held. */
    public static Material material(String name) {
        // Trimmed and upper-cased first, so " Diamond " and "diamond" find the same material.
        Material m = Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
        return m == null || m == Material.AIR || !m.isItem() ? null : m;
    }

    /** 0 for anything that is not a whole number, which the market refuses as a quantity. */
    static int parseInt(String s) {
        try {
            // "12.5", "" and a number too large for an int all throw NumberFormatException and so
            // give 0.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Dollars to cents: every "$" is stripped and the value rounded, so "$1.50" gives 150; d when unreadable. */
    static long parseMoneyToCents(String s, long d) {
        try {
            // Every "$" is removed wherever it stands, so "1.50$" reads too; "2.499" gives 249.9,
            // rounded to 250.
            double dollars = Double.parseDouble(s.replace("$", "").trim());
            return Math.round(dollars * 100.0);
        } catch (Exception e) {
            return d;
        }
    }

    /**
     * Boxed so a missing quote value prints "-"; 150 prints "$1.50" and -150 prints "$-1.50".
     */
    public static String money(Long cents) {
        return cents == null ? "-" : String.format(Locale.ROOT, "$%.2f", cents / 100.0);
    }
}
