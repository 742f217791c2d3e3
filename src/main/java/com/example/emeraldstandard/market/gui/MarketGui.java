/*
 * Runs the market's chest screens: a paged browser of tradable materials per category and a screen
 * per material whose buttons start chat prompts for trades, or open the order book or statistics.
 * Each screen's state lives in its inventory holder record, and onClick tells the screens apart by
 * the holder's type and rebuilds them from it, so nothing is kept per player in this class. Item
 * indexes on a page are worked out again on every click from the same filtered material list that
 * open used, which keeps a clicked slot matched to the icon that was shown. Trades go through
 * MarketCommand's static helpers once the prompts have collected quantity and price.
 */
package com.example.emeraldstandard.market.gui;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.market.MarketService;
import com.example.emeraldstandard.market.stats.MarketStatsGui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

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
import org.bukkit.inventory.ItemStack;

/**
 * The market screen: a tab per category with its items, paged, each with its quote; and the screen
 * of one item with its trades, its order book and its statistics.
 */
public final class MarketGui implements Listener {
    /**
     * The top four rows, slots 0 to 35, hold items; the fifth row holds category tabs and the last
     * row holds page arrows and the balance.
     */
    private static final int PAGE_SIZE = 36;

    private final MarketService market;
    private final EconomyService economy;
    private final ChatPromptManager prompts;
    private final MarketStatsGui statsGui;

    /**
     * Marks the inventory as a browse page so that clicks can find its tab and page; the holder is
     * only read through getHolder.
     */
    private record BrowseHolder(Category tab, int page) implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /** Keeps the tab and page it was opened from, for the way back. */
    private record ItemHolder(Material material, BrowseHolder back) implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    public MarketGui(MarketService market, EconomyService economy, ChatPromptManager prompts, MarketStatsGui statsGui) {
        this.market = market;
        this.economy = economy;
        this.prompts = prompts;
        this.statsGui = statsGui;
    }

    public void open(Player player) {
        // Starts on the All tab at its first page.
        open(player, new BrowseHolder(Category.ALL, 0));
    }

    private void open(Player player, BrowseHolder h) {
        List<Material> items = items(h.tab());
        // Ceiling division: 37 items give (37 + 35) / 36 = 2 pages, and an empty tab still counts
        // as 1 page.
        int pages = Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // A page past the end (the list is the same every time) shows the last one.
        h = new BrowseHolder(h.tab(), Math.max(0, Math.min(h.page(), pages - 1)));
        // The clamped holder is the one attached to the inventory, so a click later reads the page
        // that is actually shown.
        Inventory inv = Bukkit.createInventory(h, 54, Component.text("Market: " + OrderBookGui.pretty(h.tab().name()), NamedTextColor.GOLD));
        int from = h.page() * PAGE_SIZE;
        // Page 1 puts items 36 to 71 into slots 0 to 35.
        for (int i = from; i < Math.min(items.size(), from + PAGE_SIZE); i++) inv.setItem(i - from, itemIcon(items.get(i), "Click to trade"));
        // The eight categories fill slots 36 to 43 by ordinal; onClick maps a slot back to a
        // category with the same offset.
        for (Category c : Category.values()) {
            inv.setItem(36 + c.ordinal(), OrderBookGui.button(icon(c), "Tab: " + OrderBookGui.pretty(c.name()), List.of(c == h.tab() ? "Selected" : "Click to view")));
        }
        String pageLine = "Page " + (h.page() + 1) + "/" + pages;
        // Both arrows show the same page line.
        inv.setItem(45, OrderBookGui.button(Material.ARROW, "Previous Page", List.of(pageLine)));
        inv.setItem(49, balance(player));
        inv.setItem(53, OrderBookGui.button(Material.ARROW, "Next Page", List.of(pageLine)));
        player.openInventory(inv);
    }

    private void openItem(Player player, ItemHolder h) {
        Material m = h.material();
        // Three rows: the item icon at the top, the trade, book and statistics buttons in the
        // middle row, and back and balance in the bottom row.
        Inventory inv = Bukkit.createInventory(h, 27, Component.text("Market: " + OrderBookGui.pretty(m.name()), NamedTextColor.GOLD));
        inv.setItem(4, itemIcon(m, null));
        inv.setItem(10, OrderBookGui.button(Material.LIME_DYE, "Instant Buy", List.of("Buy from the cheapest sell orders", "Type the quantity in chat")));
        inv.setItem(11, OrderBookGui.button(Material.RED_DYE, "Instant Sell", List.of("Sell into the highest buy orders", "Type the quantity in chat")));
        inv.setItem(13, OrderBookGui.button(Material.LIME_CONCRETE, "Place Buy Order", List.of("Your money is held until it fills", "Type quantity, then price, in chat")));
        inv.setItem(14, OrderBookGui.button(Material.RED_CONCRETE, "Place Sell Order", List.of("Your items are held until it fills", "Type quantity, then price, in chat")));
        inv.setItem(15, OrderBookGui.button(Material.BOOK, "Order Book", List.of("Every order for this item")));
        inv.setItem(16, OrderBookGui.button(Material.CLOCK, "Statistics", List.of("Prices, trades and chart map")));
        inv.setItem(18, OrderBookGui.button(Material.BARRIER, "Back", List.of("Back to the market")));
        inv.setItem(22, balance(player));
        player.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        if (top == null) return;
        int raw = event.getRawSlot();

        // Every click on this screen is cancelled, including clicks in the player's own inventory
        // below it, so no item moves while it is open.
        if (top.getHolder() instanceof BrowseHolder h) {
            event.setCancelled(true);
            if (raw >= 0 && raw < PAGE_SIZE) {
                List<Material> items = items(h.tab());
                // Worked out from the holder's clamped page, so slot 5 on page 1 is item 41, the
                // same one drawn there.
                int idx = h.page() * PAGE_SIZE + raw;
                if (idx < items.size()) openItem(player, new ItemHolder(items.get(idx), h));
            } else if (raw >= 36 && raw < 36 + Category.values().length) {
                // Switching tab always goes back to page 0.
                open(player, new BrowseHolder(Category.values()[raw - 36], 0));
            } else if (raw == 45 || raw == 53) {
                // Previous on page 0 stays at 0, and Next past the last page is pulled back to the
                // last page by open.
                open(player, new BrowseHolder(h.tab(), Math.max(0, h.page() + (raw == 45 ? -1 : 1))));
            }
            return;
        }

        if (top.getHolder() instanceof ItemHolder h) {
            event.setCancelled(true);
            Material m = h.material();
            // Runs after a trade and also as the prompt's cancel action, so either way the player
            // comes back to this item's screen.
            Runnable reopen = () -> openItem(player, h);
            switch (raw) {
                // Slot 10 buys and slot 11 sells; the chat reply is the quantity, and the prompt
                // is ended before the trade runs.
                case 10, 11 -> prompts.begin(player, "Enter the quantity to " + (raw == 10 ? "buy" : "sell") + " now", input -> {
                    int qty = Integer.parseInt(input.trim());
                    prompts.end(player);
                    MarketCommand.instant(market, player, m, qty, raw == 10);
                    reopen.run();
                }, reopen);
                // Two prompts in a row: the quantity prompt is ended before the price prompt
                // begins, and both keep the quantity and slot in their closures.
                case 13, 14 -> prompts.begin(player, "Enter the quantity to " + (raw == 13 ? "buy" : "sell"), qtyInput -> {
                    int qty = Integer.parseInt(qtyInput.trim());
                    prompts.end(player);
                    prompts.begin(player, "Enter the price per item in dollars", priceInput -> {
                        prompts.end(player);
                        MarketCommand.place(market, player, m, qty, MarketCommand.parseMoneyToCents(priceInput, -1L), raw == 13);
                        reopen.run();
                    }, reopen);
                }, reopen);
                // Goes through /market book, so the command's own parsing applies; with no side or
                // page given, both sides are shown from page 0.
                case 15 -> player.performCommand("market book " + m.name().toLowerCase(Locale.ROOT));
                case 16 -> statsGui.open(player, m, null);
                // Returns to the tab and page the item was opened from.
                case 18 -> open(player, h.back());
                default -> {
                }
            }
        }
    }

    private static List<Material> items(Category tab) {
        // Filtered in Material.values() order each time, so the list and its indexes match between
        // drawing a page and clicking it.
        return Arrays.stream(Material.values()).filter(m -> m != Material.AIR && m.isItem() && tab.filter.test(m)).toList();
    }

    private ItemStack itemIcon(Material m, String hint) {
        // Every icon asks for its own quote, so one full page makes 36 quote calls.
        MarketService.Quote q = market.quote(m);
        List<String> lore = new ArrayList<>(List.of("Bid: " + MarketCommand.money(q.bestBidCents()), "Ask: " + MarketCommand.money(q.bestAskCents()),
                "Last: " + MarketCommand.money(q.lastTradeCents()), "Mark: " + MarketCommand.money(q.markCents()),
                "Smoothed: " + MarketCommand.money(q.smoothedCents())));
        if (hint != null) lore.add(hint);
        return OrderBookGui.button(m, OrderBookGui.pretty(m.name()), lore);
    }

    private ItemStack balance(Player player) {
        return OrderBookGui.button(Material.EMERALD, "Balance: " + MarketCommand.money(economy.getBalanceCents(player.getUniqueId())), List.of("Your balance"));
    }

    private static Material icon(Category c) {
        // The switch has no default, so a new Category constant does not compile until it is given
        // an icon here.
        return switch (c) {
            case ALL -> Material.CHEST;
            case BLOCKS -> Material.STONE;
            case ITEMS -> Material.STICK;
            case FOOD -> Material.BREAD;
            case POTIONS -> Material.POTION;
            case TOOLS -> Material.IRON_PICKAXE;
            case COMBAT -> Material.IRON_SWORD;
            case REDSTONE -> Material.REDSTONE;
        };
    }
}
