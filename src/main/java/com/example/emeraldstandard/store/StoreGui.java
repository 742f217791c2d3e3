/*
 * Draws a 54-slot chest screen of store listings and turns clicks on it into purchases,
 * cancellations or new listings. Listings fill slots 0 to 44, 45 to a page, and the buttons sit on
 * the bottom row. Each screen carries a Holder with the screen mode (all listings or the player's
 * own), the page and the listing ids in slot order. onClick reads that Holder instead of querying
 * again, so a click acts on the listing drawn in that slot. After every action, show redraws the
 * screen: it reloads the listings and clamps the page.
 */
package com.example.emeraldstandard.store;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.economy.EconomyService;
import com.example.emeraldstandard.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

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
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The store screens: every open listing (a click buys it) and the player's own listings (a click
 * cancels one), 45 to a page.
 */
public final class StoreGui implements Listener {
    /**
     * The top five rows of the screen, which leaves slots 45 to 53 for buttons.
     */
    private static final int PAGE = 45;

    private final StoreService store;
    private final EconomyService economy;
    private final ChatPromptManager prompts;

    /** The ids of the listings shown, by slot, so a click acts on what the player saw. */
    private record Holder(boolean mine, int page, List<Long> ids) implements InventoryHolder {
        /**
         * The record only marks a screen as a store screen and carries its state; onClick finds it
         * again through Inventory.getHolder, and nothing reads this method's null.
         */
        @Override
        public Inventory getInventory() { return null; }
    }

    public StoreGui(StoreService store, EconomyService economy, ChatPromptManager prompts) {
        this.store = store;
        this.economy = economy;
        this.prompts = prompts;
    }

    /** Hands over the player's expired listings first, then shows the store. */
    public void open(Player player) {
        // A disabled store draws no screen; the player only gets the warning.
        if (!store.isEnabled()) {
            player.sendMessage(TextUtil.warn("The store is disabled."));
            return;
        }
        // Expired items come back before anything is drawn, so opening the store is how sellers
        // recover them.
        int returned = store.returnExpired(player);
        if (returned > 0) player.sendMessage(TextUtil.info(returned + " expired listing(s) returned to you."));
        show(player, false, 0);
    }

    private void show(Player player, boolean mine, int page) {
        // A null seller asks for every seller's open listings; the player's UUID narrows the list
        // to their own.
        List<StoreService.Listing> all = store.listings(mine ? player.getUniqueId() : null);
        // Ceiling division with a floor of one page: 0 listings give 1 page, 45 give 1, and 46
        // give 2.
        int pages = Math.max(1, (all.size() + PAGE - 1) / PAGE);
        // Clamping means Previous on the first page or Next on the last page just redraws the same
        // page. It also keeps an old page number valid after listings were removed.
        page = Math.max(0, Math.min(page, pages - 1));
        // The slice for the page: with 100 listings and page 2, indices 90 to 100, so 10 rows.
        List<StoreService.Listing> rows = all.subList(page * PAGE, Math.min(all.size(), (page + 1) * PAGE));
        // The ids are kept in the same order as the slots, so slot i in onClick maps to
        // ids.get(i).
        List<Long> ids = rows.stream().map(StoreService.Listing::id).toList();
        Inventory inv = Bukkit.createInventory(new Holder(mine, page, ids), 54,
                Component.text(mine ? "My Listings" : "Player Store", NamedTextColor.GOLD));
        for (int i = 0; i < rows.size(); i++) inv.setItem(i, icon(rows.get(i), mine));
        // The placeholder lies outside the id list, so a click on it falls through to the switch
        // default and does nothing.
        if (rows.isEmpty()) inv.setItem(22, button(Material.PAPER, "No listings", List.of()));
        String pageLine = "Page " + (page + 1) + "/" + pages;
        // Both arrows always show the page line; show's clamping handles clicks past either end.
        inv.setItem(45, button(Material.ARROW, "Previous Page", List.of(pageLine)));
        inv.setItem(53, button(Material.ARROW, "Next Page", List.of(pageLine)));
        // The balance is read again on every draw, so it reflects the last purchase or fee.
        inv.setItem(49, button(Material.EMERALD, "Balance: " + StoreService.money(economy.getBalanceCents(player.getUniqueId())), List.of()));
        // Each mode shows only its own buttons; onClick also checks the mode for slots 47, 48 and
        // 51, so clicking those empty slots on the other screen does nothing.
        if (mine) {
            inv.setItem(48, button(Material.BOOK, "Back to Store", List.of("All listings")));
        } else {
            inv.setItem(47, button(Material.CHEST, "My Listings", List.of("Click one there to cancel it")));
            inv.setItem(51, button(Material.GOLD_INGOT, "Sell Item in Hand", List.of("Lists the whole stack", "You type the price in chat")));
        }
        player.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        if (top == null || !(top.getHolder() instanceof Holder h)) return;
        // Every click is cancelled while a store screen is on top, including clicks in the
        // player's own inventory below. This stops items moving into or out of the screen.
        event.setCancelled(true);
        int raw = event.getRawSlot();
        // Raw slots at or past the top inventory's size belong to the player's inventory, and
        // negative ones lie outside the window. Both are ignored once the click is cancelled.
        if (raw < 0 || raw >= top.getSize()) return;
        // Slots below the id count hold listing icons; button slots (45 and up) never fall in this
        // range because a page holds at most 45 ids.
        if (raw < h.ids().size()) {
            long id = h.ids().get(raw);
            // Both service calls return null on success or a message to show the player.
            String err = h.mine() ? store.cancel(player, id) : store.buy(player, id);
            player.sendMessage(err != null ? TextUtil.warn(err)
                    : TextUtil.ok(h.mine() ? "Listing cancelled; the item is back with you." : "Purchase complete."));
            // Redraws the same page; if the action emptied it, show clamps to the last page that
            // remains.
            show(player, h.mine(), h.page());
            return;
        }
        switch (raw) {
            // The page can go to -1 or past the end here; show clamps it.
            case 45 -> show(player, h.mine(), h.page() - 1);
            case 53 -> show(player, h.mine(), h.page() + 1);
            case 47 -> { if (!h.mine()) show(player, true, 0); }
            case 48 -> { if (h.mine()) show(player, false, 0); }
            case 51 -> {
                if (h.mine()) return;
                // The price is read from chat. A dollar sign is stripped and the number is rounded
                // to cents, so "$12.50" gives 12.5 × 100 = 1250 cents.
                prompts.begin(player, "Enter the price in dollars for the stack in your hand", input -> {
                    long cents = Math.round(Double.parseDouble(input.replace("$", "").trim()) * 100.0);
                    // The prompt ends before the listing attempt. The screen then reopens on the
                    // first store page whatever the outcome, as it also does through the second
                    // callback.
                    prompts.end(player);
                    // list takes whatever is in the main hand when the price arrives, not when the
                    // button was clicked.
                    String err = store.list(player, cents);
                    player.sendMessage(err == null ? TextUtil.ok("Listed for " + StoreService.money(cents) + ".") : TextUtil.warn(err));
                    show(player, false, 0);
                }, () -> show(player, false, 0));
            }
            default -> {
            }
        }
    }

    /**
     * Works on a clone, so the stored listing item is never changed. Price, seller and action
     * lines are added after any lore the item already has.
     */
    private static ItemStack icon(StoreService.Listing l, boolean mine) {
        ItemStack item = l.item().clone();
        ItemMeta meta = item.getItemMeta();
        List<Component> lore = meta.lore() == null ? new ArrayList<>() : new ArrayList<>(meta.lore());
        String seller = Bukkit.getOfflinePlayer(l.seller()).getName();
        lore.add(Component.text("Price: " + StoreService.money(l.priceCents()), NamedTextColor.YELLOW));
        // When the server knows no name for the seller, the first 8 characters of the UUID stand
        // in for it.
        lore.add(Component.text("Seller: " + (seller != null ? seller : l.seller().toString().substring(0, 8)), NamedTextColor.GRAY));
        lore.add(Component.text(mine ? "Click to cancel" : "Click to buy", NamedTextColor.YELLOW));
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds a plain named icon; an empty lore list gives a button with no lore lines.
     */
    private static ItemStack button(Material mat, String name, List<String> loreLines) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name, NamedTextColor.YELLOW));
        meta.lore(loreLines.stream().map(s -> Component.text(s, NamedTextColor.GRAY)).toList());
        item.setItemMeta(meta);
        return item;
    }
}
