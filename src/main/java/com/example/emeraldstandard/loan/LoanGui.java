/*
 * Shows a 54-slot chest of the player's loans and two action buttons, and handles clicks on it.
 * open() records the loan ids in slot order inside a LoanHolder, and onClick uses that holder both
 * to recognize the screen and to map a clicked slot back to its loan. A loan slot or the apply
 * button starts a chat prompt; the prompt's answer runs the repayment or application through
 * LoanService and LoanCommand.reply, and both answering and cancelling reopen the screen with
 * fresh data.
 */
package com.example.emeraldstandard.loan;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.treasury.TreasuryService;

import java.util.Date;
import java.util.List;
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
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * The loan screen: the player's loans in slots 0-44 (click to repay by prompt), the treasury's
 * spendable liquidity in slot 49 and an unsecured application by prompt in slot 53.
 */
public final class LoanGui implements Listener {
    private final LoanService loans;
    private final TreasuryService treasury;
    private final ChatPromptManager prompts;

    /** The loan ids in slot order, so a click maps back to its loan. */
    private record LoanHolder(List<UUID> ids) implements InventoryHolder {
        /**
         * The holder only marks the screen and carries the ids; it returns no inventory of its
         * own.
         */
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    public LoanGui(Plugin plugin, LoanService loans, TreasuryService treasury, ChatPromptManager prompts) {
        this.loans = loans;
        this.treasury = treasury;
        this.prompts = prompts;
    }

    public void open(Player p) {
        // At most 45 loans are shown, so they fill slots 0-44 and never reach the buttons in slots
        // 49 and 53.
        List<LoanService.Loan> list = loans.loansFor(p.getUniqueId()).stream().limit(45).toList();
        // The ids are listed in the same order as the slots are filled below, so slot n holds
        // ids().get(n).
        Inventory inv = Bukkit.createInventory(new LoanHolder(list.stream().map(LoanService.Loan::id).toList()), 54,
                Component.text("Loans", NamedTextColor.GOLD));
        int slot = 0;
        for (LoanService.Loan l : list) {
            // The switch is exhaustive over the four statuses shown, so each loan gets an icon.
            Material mat = switch (l.status()) {
                case OPEN -> Material.PAPER;
                case LATE -> Material.RED_DYE;
                case DEFAULTED -> Material.BARRIER;
                case PAID -> Material.LIME_DYE;
            };
            inv.setItem(slot++, button(mat, l.type() + " " + l.id().toString().substring(0, 8), List.of(
                    "Status: " + l.status(),
                    "Remaining: " + LoanCommand.fmt(l.remainingCents()),
                    "Next due: " + new Date(l.nextDueAt()),
                    "Click to repay")));
        }
        inv.setItem(49, button(Material.GOLD_INGOT, "Treasury", List.of("Spendable liquidity: " + LoanCommand.fmt(treasury.spendableLiquidityCents()))));
        inv.setItem(53, button(Material.EMERALD, "Apply (unsecured)", List.of("Click, then type <principal$> <termDays>")));
        p.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        Inventory inv = e.getView().getTopInventory();
        // Only inventories whose holder is a LoanHolder are handled; other screens pass through
        // untouched.
        if (inv == null || !(inv.getHolder() instanceof LoanHolder h)) return;
        // Every click while this screen is open is cancelled, including clicks in the player's own
        // inventory, so no button can be taken out.
        e.setCancelled(true);
        int raw = e.getRawSlot();
        // Raw slots below ids().size() hold loans; empty loan slots fall through to the reopen
        // branch.
        if (raw >= 0 && raw < h.ids().size()) {
            UUID id = h.ids().get(raw);
            prompts.begin(p, "Amount to repay on loan " + id.toString().substring(0, 8) + " ($ or 'all')", input -> {
                // "all" repays with amount 0 and the all flag set, the same as "/loan repay <id>
                // all".
                boolean all = input.trim().equalsIgnoreCase("all");
                long cents = all ? 0 : LoanCommand.cents(input);
                prompts.end(p);
                LoanCommand.reply(p, loans.repay(p, id, cents, all), "Payment applied.");
                // Reopening rebuilds the screen from current data, so the new remaining amount
                // shows.
                open(p);
            }, () -> open(p));
        } else if (raw == 53) {
            prompts.begin(p, "Type <principal$> <termDays> for an unsecured loan", input -> {
                // Input "500 30" becomes principal 50000 cents and a 30-day term.
                String[] parts = input.trim().split("\\s+");
                long principal = LoanCommand.cents(parts[0]);
                int term = Integer.parseInt(parts[1]);
                prompts.end(p);
                String err = loans.applyUnsecured(p, principal, term);
                // Denials are recorded the same way as /loan apply, so they show in /loan denials.
                if (err != null) loans.recordDenial(p.getUniqueId(), err);
                LoanCommand.reply(p, err, "Loan approved and funded.");
                open(p);
            }, () -> open(p));
        } else if (raw >= 0 && raw < inv.getSize()) {
            open(p);
        }
    }

    /**
     * The name is drawn in yellow and each lore line in gray, using Adventure components.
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
