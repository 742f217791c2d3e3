/*
 * Draws a paged, sortable chest-menu order book for one material and a confirmation screen for
 * filling a single order, and handles clicks in both. Each screen's holder record carries the full
 * view state: material, side filter, page, sort, search text and quick quantity, plus the order
 * and chosen amount on the confirmation screen. Every click therefore builds a fresh inventory
 * from that state instead of keeping per-player fields. Orders come from MarketService snapshots
 * and are filtered and sorted again on each open and each click. Fills go through takeOrder, and
 * chat prompts supply search text, material and custom amounts.
 */
package com.example.emeraldstandard.market.gui;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.credit.CreditPolicyService;
import com.example.emeraldstandard.credit.CreditService;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.market.Order;
import com.example.emeraldstandard.market.Side;
import com.example.emeraldstandard.util.TextUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Registered as a Bukkit listener; it does not track open menus itself and recognises its own
 * screens only by the holder type of the top inventory.
 */
public final class OrderBookGui implements Listener {
    private final MarketService market;
    private final CreditService credit;
    /**
     * creditPolicy and credit may each be null; tooltips prefer the policy service, fall back to
     * the plain score line, and otherwise show an unavailable text.
     */
    private final CreditPolicyService creditPolicy;
    private final ChatPromptManager prompts;

    private enum SortMode {
        PRICE,
        QUANTITY,
        NEWEST,
        BEST_VALUE;

        /**
         * Cycles in declaration order and wraps around, so BEST_VALUE goes back to PRICE.
         */
        SortMode next() {
            return values()[(ordinal() + 1) % values().length];
        }

        String label() {
            return name().replace('_', ' ');
        }
    }

    /**
     * Immutable snapshot of the book view; a quickQty of zero or below means take the whole
     * remaining amount, and search is matched against the upper-cased material enum name.
     */
    private record BookHolder(Material material, Side filter, int page, SortMode sort, String search, int quickQty) implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * back is the book state to return to after confirming or cancelling, and qty is the already
     * clamped amount shown on the screen.
     */
    private record ConfirmHolder(BookHolder back, UUID orderId, int qty) implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    public OrderBookGui(MarketService market, CreditService credit, CreditPolicyService creditPolicy, ChatPromptManager prompts) {
        this.market = market;
        this.credit = credit;
        this.creditPolicy = creditPolicy;
        this.prompts = prompts;
    }

    public void open(Player player, Material material, Side filter, int page) {
        // The public entry starts with price sort, no search and a quick quantity of 1.
        open(player, material, filter, page, SortMode.PRICE, "", 1);
    }

    private void open(Player player, Material material, Side filter, int page, SortMode sort, String search, int quickQty) {
        // Normalises arguments: a null or non-item material falls back to emerald, negative pages
        // become 0, and null sort or search get defaults, so callers can pass raw state straight
        // through.
        if (material == null || material == Material.AIR || !material.isItem()) material = Material.EMERALD;
        if (page < 0) page = 0;
        if (sort == null) sort = SortMode.PRICE;
        if (search == null) search = "";

        Inventory inv = Bukkit.createInventory(
                new BookHolder(material, filter, page, sort, search, quickQty),
                54,
                Component.text("Order Book: " + pretty(material.name()), NamedTextColor.GOLD)
        );

        // Get and filter orders, then sort using selected mode.
        List<Order> all = new ArrayList<>(market.orderBookSnapshot(material, filter));
        // Search matches a substring, so "EMER" keeps EMERALD orders; a blank search keeps every
        // order.
        if (!search.isBlank()) {
            String q = search.trim().toUpperCase(Locale.ROOT);
            all.removeIf(o -> !o.material.name().contains(q));
        }
        sortOrders(all, sort);

        int total = all.size();
        int pageSize = 36; // rows 0..3 for orders
        // Worked example: 80 orders give ceil(80/36)=3 pages; a stored page of 5 clamps to 2, so
        // from is 72, to is 80, and 8 icons are drawn. With no orders, pages stays 1 and rows is
        // empty.
        int pages = Math.max(1, (int) Math.ceil((double) total / pageSize));
        int safePage = Math.min(page, pages - 1);
        int from = safePage * pageSize;
        int to = Math.min(total, from + pageSize);
        List<Order> rows = from < to ? all.subList(from, to) : List.of();

        for (int i = 0; i < rows.size() && i < pageSize; i++) {
            Order o = rows.get(i);
            inv.setItem(i, orderIcon(o, quickQty));
        }

        // Recent trades strip (slots 36..40)
        List<MarketService.RecentTrade> recent = market.recentTrades(material, 5);
        // Fills slots 36 to 40 with up to five recent trades, padding with grey panes when fewer
        // exist.
        for (int i = 0; i < 5; i++) {
            int slot = 36 + i;
            if (i < recent.size()) {
                MarketService.RecentTrade t = recent.get(i);
                inv.setItem(slot, button(Material.PAPER,
                        "Recent trade #" + (i + 1),
                        List.of(
                                "Price: " + money(t.priceCents()),
                                "Qty: " + t.qty(),
                                "Age: " + ageShort(t.tsMillis())
                        )));
            } else {
                inv.setItem(slot, button(Material.GRAY_STAINED_GLASS_PANE, "Recent trade", List.of("No recent trades")));
            }
        }

        // Sort / search controls
        inv.setItem(41, button(Material.HOPPER, "Sort: " + sort.label(),
                List.of("Click to cycle sort mode", "PRICE / QUANTITY / NEWEST / BEST_VALUE")));
        inv.setItem(42, button(Material.COMPASS, "Search",
                List.of(search.isBlank() ? "No search filter" : "Filter: " + search, "Click to set material search")));
        inv.setItem(43, button(Material.CLOCK, "Refresh", List.of("Reload current orderbook")));
        inv.setItem(44, button(Material.BARRIER, "Back to Market", List.of("Return to /market")));

        // Navigation row (45..53)
        inv.setItem(45, button(Material.ARROW, "Previous Page", List.of("Page " + (safePage + 1) + "/" + pages, "Right-click: next page")));
        // The active tab is highlighted: a null filter shows a bookshelf on BOTH, otherwise a dye
        // turns lime for BUY or red for SELL.
        inv.setItem(46, button(filter == null ? Material.BOOK : Material.BOOKSHELF,
                "Tab: BOTH", List.of("Click to view both")));
        inv.setItem(47, button(filter == Side.BUY ? Material.LIME_DYE : Material.GRAY_DYE,
                "Tab: BUY", List.of("Click to view buy orders")));
        inv.setItem(48, button(filter == Side.SELL ? Material.RED_DYE : Material.GRAY_DYE,
                "Tab: SELL", List.of("Click to view sell orders")));
        inv.setItem(49, button(material, pretty(material.name()), List.of(
                "Current item",
                "Search filter: " + (search.isBlank() ? "-" : search)
        )));

        // Quick quantity controls
        inv.setItem(50, qtyButton(1, quickQty));
        inv.setItem(51, qtyButton(16, quickQty));
        inv.setItem(52, qtyButton(32, quickQty));
        inv.setItem(53, qtyButton(64, quickQty));
        // Written after the recent-trades loop, so this ALL button is what ends up in slot 40; the
        // click handler treats slot 40 as selecting quick quantity -1.
        inv.setItem(40, qtyButton(-1, quickQty)); // -1 means take all remaining

        // Slot 22 lies inside the order area, which is empty whenever rows is empty.
        if (rows.isEmpty()) {
            inv.setItem(22, button(Material.PAPER, "No orders", List.of("No matching orders on this page/filter")));
        }

        player.openInventory(inv);
    }

    private void openConfirm(Player player, BookHolder back, UUID orderId, int qty) {
        // Re-reads the order so the screen reflects its current remaining amount; if the order is
        // gone, the player returns to the book state unchanged.
        Order o = market.getOrder(orderId);
        if (o == null) {
            player.sendMessage(TextUtil.warn("Order no longer exists."));
            open(player, back.material(), back.filter(), back.page(), back.sort(), back.search(), back.quickQty());
            return;
        }

        // A non-positive qty means use the book's quick quantity, or everything remaining if that
        // is also non-positive; the result is then clamped to 1..qtyRemaining. Example: qty 0,
        // quickQty 16 and 10 remaining give 10; qty 100 with 10 remaining also gives 10.
        int chosenQty = qty <= 0 ? Math.min(o.qtyRemaining, back.quickQty() <= 0 ? o.qtyRemaining : back.quickQty()) : qty;
        chosenQty = Math.max(1, Math.min(chosenQty, o.qtyRemaining));

        Inventory inv = Bukkit.createInventory(new ConfirmHolder(back, orderId, chosenQty), 27,
                Component.text("Confirm Order Fill", NamedTextColor.GOLD));

        inv.setItem(11, orderIcon(o, chosenQty));

        // Preview figures come from MarketService for this player, order and amount; a null
        // preview shows one fallback line instead of the breakdown.
        MarketService.TakePreview preview = market.previewTakeOrder(player.getUniqueId(), orderId, chosenQty);
        List<String> lines = new ArrayList<>();
        if (preview != null) {
            lines.add("Order side: " + preview.side());
            lines.add("Qty: " + preview.qty());
            lines.add("Unit price: " + money(preview.unitPriceCents()));
            lines.add("Gross: " + money(preview.grossCents()));
            lines.add("Buyer tax est.: " + money(preview.buyTaxCents()));
            lines.add("Seller tax est.: " + money(preview.sellTaxCents()));
            lines.add("Buyer pays est.: " + money(preview.buyerPaysCents()));
            lines.add("Seller receives est.: " + money(preview.sellerReceivesCents()));
            String creditLine = creditPolicy != null
                    ? creditPolicy.shortTierTooltip(preview.owner())
                    : (credit != null ? credit.scoreLine(preview.owner()) : "Credit unavailable");
            lines.add(creditLine);
        } else {
            lines.add("Preview unavailable.");
        }

        inv.setItem(13, button(Material.WRITABLE_BOOK, "Confirm Purchase / Fill", lines));
        inv.setItem(15, button(Material.LIME_CONCRETE, "Confirm", List.of("Execute order fill now")));
        inv.setItem(18, button(Material.RED_CONCRETE, "Cancel", List.of("Back to orderbook")));

        // Presets are compared with the clamped amount, so a clamp to 10 leaves none of them
        // marked Selected, and the ALL button is never marked because chosenQty is at least 1.
        inv.setItem(20, qtyButton(1, chosenQty));
        inv.setItem(21, qtyButton(16, chosenQty));
        inv.setItem(22, qtyButton(32, chosenQty));
        inv.setItem(23, qtyButton(64, chosenQty));
        inv.setItem(24, qtyButton(-1, chosenQty));
        inv.setItem(26, button(Material.NAME_TAG, "Custom Qty", List.of("Type quantity in chat")));

        player.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        Inventory top = event.getView().getTopInventory();
        if (top == null) return;

        // Book GUI
        if (top.getHolder() instanceof BookHolder holder) {
            // Cancels every click while either screen is on top, including clicks in the player's
            // own inventory, so items cannot be moved in or out; raw slots outside the top
            // inventory are then ignored.
            event.setCancelled(true);
            int raw = event.getRawSlot();
            if (raw < 0 || raw >= top.getSize()) return;

            // Rebuilds the list exactly as open() does so a clicked slot index maps to an order;
            // because it is recomputed now, the slot resolves to whatever order sits at that
            // position in the current snapshot.
            List<Order> all = new ArrayList<>(market.orderBookSnapshot(holder.material(), holder.filter()));
            if (!holder.search().isBlank()) {
                String q = holder.search().trim().toUpperCase(Locale.ROOT);
                all.removeIf(o -> !o.material.name().contains(q));
            }
            sortOrders(all, holder.sort());

            int pageSize = 36;
            int total = all.size();
            int pages = Math.max(1, (int) Math.ceil((double) total / pageSize));
            int page = Math.min(holder.page(), pages - 1);
            int from = Math.max(0, page * pageSize);
            int to = Math.min(total, from + pageSize);
            List<Order> rows = from < to ? all.subList(from, to) : List.of();

            // Slots 0 to 35 are order icons; empty slots past the last row do nothing.
            if (raw < pageSize) { // order rows
                if (raw >= rows.size()) return;
                Order o = rows.get(raw);
                // Same rule as the quick quantity: a non-positive value means the whole remaining
                // amount, otherwise the value is capped by it.
                int qty = holder.quickQty() <= 0 ? o.qtyRemaining : Math.min(holder.quickQty(), o.qtyRemaining);
                openConfirm(player, holder, o.id, qty);
                return;
            }

            // Control slots reopen the book with one state field changed; sort, tab, search and
            // material changes reset to page 0, while quick quantity and refresh keep the page.
            switch (raw) {
                case 40 -> open(player, holder.material(), holder.filter(), holder.page(), holder.sort(), holder.search(), -1);
                case 41 -> open(player, holder.material(), holder.filter(), 0, holder.sort().next(), holder.search(), holder.quickQty());
                // The first prompt callback runs with the typed text, calls prompts.end, then
                // reopens with the new search; the second reopens the unchanged view. A blank
                // entry stores an empty search, which clears the filter.
                case 42 -> prompts.begin(player, "Enter search text for material enum name (blank to clear)", input -> {
                    String query = input.trim();
                    prompts.end(player);
                    open(player, holder.material(), holder.filter(), 0, holder.sort(), query, holder.quickQty());
                }, () -> open(player, holder.material(), holder.filter(), holder.page(), holder.sort(), holder.search(), holder.quickQty()));
                case 43 -> open(player, holder.material(), holder.filter(), holder.page(), holder.sort(), holder.search(), holder.quickQty());
                // Hands back to the market command rather than opening another screen here.
                case 44 -> player.performCommand("market");
                // A right-click pages forward; open() keeps the page within the last one.
                case 45 -> open(player, holder.material(), holder.filter(), event.isRightClick() ? page + 1 : Math.max(0, holder.page() - 1), holder.sort(), holder.search(), holder.quickQty());
                case 46 -> open(player, holder.material(), null, 0, holder.sort(), holder.search(), holder.quickQty());
                case 47 -> open(player, holder.material(), Side.BUY, 0, holder.sort(), holder.search(), holder.quickQty());
                case 48 -> open(player, holder.material(), Side.SELL, 0, holder.sort(), holder.search(), holder.quickQty());
                case 49 -> prompts.begin(player, "Enter a material for the order book (e.g. emerald, diamond, cooked_beef)", input -> {
                    // Player input is upper-cased and passed to matchMaterial; a valid new
                    // material also clears the search and resets to page 0.
                    Material m = Material.matchMaterial(input.trim().toUpperCase(Locale.ROOT));
                    prompts.end(player);
                    if (m == null || !m.isItem() || m == Material.AIR) {
                        player.sendMessage(TextUtil.warn("Unknown material."));
                        open(player, holder.material(), holder.filter(), holder.page(), holder.sort(), holder.search(), holder.quickQty());
                        return;
                    }
                    open(player, m, holder.filter(), 0, holder.sort(), "", holder.quickQty());
                }, () -> open(player, holder.material(), holder.filter(), holder.page(), holder.sort(), holder.search(), holder.quickQty()));
                case 50 -> open(player, holder.material(), holder.filter(), holder.page(), holder.sort(), holder.search(), 1);
                case 51 -> open(player, holder.material(), holder.filter(), holder.page(), holder.sort(), holder.search(), 16);
                case 52 -> open(player, holder.material(), holder.filter(), holder.page(), holder.sort(), holder.search(), 32);
                case 53 -> open(player, holder.material(), holder.filter(), holder.page(), holder.sort(), holder.search(), 64);
                default -> {
                }
            }
            return;
        }

        // Confirm GUI
        if (top.getHolder() instanceof ConfirmHolder ch) {
            event.setCancelled(true);
            int raw = event.getRawSlot();
            if (raw < 0 || raw >= top.getSize()) return;

            switch (raw) {
                case 15 -> {
                    // takeOrder returns null on success or a message to show; either way the
                    // player returns to the saved book view.
                    String err = market.takeOrder(player, ch.orderId(), ch.qty());
                    player.sendMessage(err == null ? TextUtil.ok("Order fill executed.") : TextUtil.warn(err));
                    open(player, ch.back().material(), ch.back().filter(), ch.back().page(), ch.back().sort(), ch.back().search(), ch.back().quickQty());
                }
                case 18 ->
                        open(player, ch.back().material(), ch.back().filter(), ch.back().page(), ch.back().sort(), ch.back().search(), ch.back().quickQty());
                // Presets pass a fixed amount to openConfirm, which clamps it again against the
                // order's current remaining quantity.
                case 20 -> openConfirm(player, ch.back(), ch.orderId(), 1);
                case 21 -> openConfirm(player, ch.back(), ch.orderId(), 16);
                case 22 -> openConfirm(player, ch.back(), ch.orderId(), 32);
                case 23 -> openConfirm(player, ch.back(), ch.orderId(), 64);
                case 24 -> {
                    // Full remaining quantity.
                    Order o = market.getOrder(ch.orderId());
                    // If the order is gone, the last amount is reused and openConfirm then reports
                    // the missing order.
                    openConfirm(player, ch.back(), ch.orderId(), o == null ? ch.qty() : o.qtyRemaining);
                }
                case 26 -> prompts.begin(player, "Enter quantity to take from this order", input -> {
                    // The typed text is parsed as an int; zero or a negative number falls through
                    // to openConfirm's quick-quantity rule.
                    int qty = Integer.parseInt(input.trim());
                    prompts.end(player);
                    openConfirm(player, ch.back(), ch.orderId(), qty);
                }, () -> openConfirm(player, ch.back(), ch.orderId(), ch.qty()));
                default -> {
                }
            }
        }
    }

    private void sortOrders(List<Order> all, SortMode sort) {
        Comparator<Order> c;
        switch (sort) {
            // PRICE puts every buy before every sell, buys by highest price and sells by lowest,
            // with older orders first on ties, so the top of each side shows its best price.
            case PRICE -> c = (a, b) -> {
                // Best first, sides grouped (buy then sell).
                if (a.side != b.side) return a.side == Side.BUY ? -1 : 1;
                if (a.side == Side.BUY) {
                    int cmp = Long.compare(b.limitPriceCents, a.limitPriceCents);
                    if (cmp != 0) return cmp;
                } else {
                    int cmp = Long.compare(a.limitPriceCents, b.limitPriceCents);
                    if (cmp != 0) return cmp;
                }
                return Long.compare(a.createdAtMillis, b.createdAtMillis);
            };
            // QUANTITY: largest remaining first, then lower price, then older.
            case QUANTITY -> c = Comparator.comparingInt((Order o) -> o.qtyRemaining).reversed()
                    .thenComparingLong(o -> o.limitPriceCents)
                    .thenComparingLong(o -> o.createdAtMillis);
            // NEWEST: most recent creation time first.
            case NEWEST -> c = Comparator.<Order>comparingLong(o -> o.createdAtMillis).reversed();
            case BEST_VALUE -> c = (a, b) -> {
                // "Best value": sell side prefers lower price, buy side prefers higher price.
                long av = a.side == Side.SELL ? a.limitPriceCents : -a.limitPriceCents;
                long bv = b.side == Side.SELL ? b.limitPriceCents : -b.limitPriceCents;
                int cmp = Long.compare(av, bv);
                if (cmp != 0) return cmp;
                return Integer.compare(b.qtyRemaining, a.qtyRemaining);
            };
            // Same ordering as PRICE.
            default -> c = (a, b) -> {
                if (a.side != b.side) return a.side == Side.BUY ? -1 : 1;
                if (a.side == Side.BUY) {
                    int cmp = Long.compare(b.limitPriceCents, a.limitPriceCents);
                    if (cmp != 0) return cmp;
                } else {
                    int cmp = Long.compare(a.limitPriceCents, b.limitPriceCents);
                    if (cmp != 0) return cmp;
                }
                return Long.compare(a.createdAtMillis, b.createdAtMillis);
            };
        }
        // Sorts the caller's list in place, which both open() and onClick rely on.
        all.sort(c);
    }

    /**
     * quickQty only feeds the lore text; the title always shows the order's full remaining amount.
     */
    private ItemStack orderIcon(Order o, int quickQty) {
        ItemStack item = new ItemStack(o.material);
        ItemMeta meta = item.getItemMeta();
        boolean buy = o.side == Side.BUY;
        meta.displayName(Component.text((buy ? "BUY " : "SELL ") + o.qtyRemaining + " @ " + money(o.limitPriceCents),
                buy ? NamedTextColor.GREEN : NamedTextColor.RED));
        List<Component> lore = new ArrayList<>();
        // Owner name and credit tooltip are looked up for each icon, so a full page makes up to 36
        // lookups per open.
        String owner = market.orderOwnerName(o.id);
        lore.add(Component.text("Owner: " + owner, NamedTextColor.GRAY));
        lore.add(Component.text("Order ID: " + o.id, NamedTextColor.DARK_GRAY));
        lore.add(Component.text("Sort fields: price=" + money(o.limitPriceCents) + ", qty=" + o.qtyRemaining, NamedTextColor.DARK_GRAY));
        lore.add(Component.text("Quick qty selection: " + (quickQty <= 0 ? "ALL" : quickQty), NamedTextColor.YELLOW));
        lore.add(Component.text("Click to open confirm screen", NamedTextColor.YELLOW));
        String creditLine = creditPolicy != null
                ? creditPolicy.fairnessTooltip(o.player)
                : (credit != null ? credit.scoreLine(o.player) : "Credit: unavailable");
        lore.add(Component.text(creditLine, NamedTextColor.AQUA));
        meta.lore(lore);
        // Hides the attribute lines that tool and armour materials would otherwise show.
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * A non-positive qty draws the ALL chest; selected is compared by exact value.
     */
    private static ItemStack qtyButton(int qty, int selected) {
        String label = qty <= 0 ? "Qty: ALL" : "Qty: " + qty;
        Material mat = qty <= 0 ? Material.CHEST : Material.OAK_BUTTON;
        List<String> lore = new ArrayList<>();
        lore.add("Quick quantity preset");
        lore.add(selected == qty ? "Selected" : "Click to select");
        return button(mat, label, lore);
    }

    public static ItemStack button(Material mat, String name, List<String> loreLines) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name, NamedTextColor.YELLOW));
        // String.valueOf turns a null lore line into the text "null" rather than failing.
        meta.lore(loreLines.stream().map(s -> Component.text(String.valueOf(s), NamedTextColor.GRAY)).toList());
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Splits on underscores and title-cases each part, skipping empty pieces from doubled
     * underscores; for example, COOKED_BEEF gives "Cooked Beef".
     */
    public static String pretty(String enumName) {
        String[] parts = enumName.split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(p.substring(0, 1)).append(p.substring(1).toLowerCase(Locale.ROOT));
        }
        return sb.toString();
    }

    private static String money(long cents) {
        // Converts cents to dollars with two decimals in the root locale, so 1999 gives "$19.99"
        // and -50 gives "$-0.50".
        return String.format(Locale.ROOT, "$%.2f", cents / 100.0);
    }

    private static String ageShort(long tsMillis) {
        // Future timestamps clamp to 0 seconds; the largest fitting unit is used with truncation,
        // so 7200 seconds gives "2h ago" and 3599 gives "59m ago".
        long s = Math.max(0, (System.currentTimeMillis() - tsMillis) / 1000L);
        if (s < 60) return s + "s ago";
        if (s < 3600) return (s / 60) + "m ago";
        if (s < 86400) return (s / 3600) + "h ago";
        return (s / 86400) + "d ago";
    }
}
