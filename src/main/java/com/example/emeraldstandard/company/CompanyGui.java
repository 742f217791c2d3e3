/*
 * Builds three chest menus for managing companies: a paged company list, an action panel for one
 * company, and a panel showing the status of a proposal and its votes. It also handles clicks in
 * all three. Each menu is tagged with its own holder record, which onClick uses both to recognise
 * these menus and to recover the page, company or proposal kind the menu was opened for. Actions
 * go through CompanyService, which returns null on success or an error text that is shown to the
 * player. The affected menu is then opened again so its contents reflect the new state. Names for
 * new companies are read from chat through ChatPromptManager.
 */
package com.example.emeraldstandard.company;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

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

public final class CompanyGui implements Listener {

	private final CompanyService companies;
	private final ChatPromptManager prompts;

	/**
	 * The holders return no inventory and serve only as markers that carry state. MainHolder keeps
	 * the page shown, already clamped to zero or above, so Previous and Refresh can work out which
	 * page to reopen.
	 */
	private record MainHolder(int page) implements InventoryHolder { public Inventory getInventory() { return null; } }

	/**
	 * Keeps the company name taken from the found company rather than the typed argument, so every
	 * button acts on that stored spelling.
	 */
	private record CompanyHolder(String company) implements InventoryHolder { public Inventory getInventory() { return null; } }

	/**
	 * backCompany is where the Back button returns to; openProposalStatus fills it with the same
	 * name as company.
	 */
	private record ProposalHolder(String company, String kind, String backCompany) implements InventoryHolder { public Inventory getInventory() { return null; } }

	public CompanyGui(CompanyService companies, ChatPromptManager prompts) {
		this.companies = companies;
		this.prompts = prompts;
	}

	public void openMain(Player p) {
		openMain(p, 0);
	}

	/**
	 * Negative pages are treated as page 0. Slots 0 to 44 hold up to 45 company entries, and the
	 * bottom row holds the controls, leaving slots 46, 47, 51 and 52 empty.
	 */
	public void openMain(Player p, int page) {
		Inventory inv = Bukkit.createInventory(new MainHolder(Math.max(0, page)), 54, Component.text("Company Manager", NamedTextColor.GOLD));
		inv.setItem(45, button(Material.ARROW, "Previous", List.of("Previous page")));
		inv.setItem(49, button(Material.EMERALD, "Create Ltd", List.of("Costs 15 emeralds", "Click to type company name")));
		inv.setItem(50, button(Material.PAPER, "Refresh", List.of("Reload companies")));
		inv.setItem(53, button(Material.ARROW, "Next", List.of("Next page")));
		inv.setItem(48, button(Material.BOOK, "How to use", List.of(
				"Browse companies",
				"Open details",
				"Use vote/propose buttons",
				"Advanced director management remains in /company commands"
		)));

		List<String> names = companies.listCompanyNames();
		int per = 45;
		// Worked example: page 2 with 100 names gives start 90 and end 100, so names 90 to 99 fill
		// slots 0 to 9. A page past the end gives start >= end, the loop runs zero times and only
		// the controls show.
		int start = Math.max(0, page) * per;
		int end = Math.min(names.size(), start + per);
		int slot = 0;
		for (int i = start; i < end; i++) {
			String n = names.get(i);
			// A null lookup still produces an entry, carrying only the click hint in its lore.
			CompanyService.Company c = companies.findByName(n);
			ItemStack item = new ItemStack(Material.WRITABLE_BOOK);
			ItemMeta meta = item.getItemMeta();
			meta.displayName(Component.text(n, NamedTextColor.AQUA));
			List<Component> lore = new ArrayList<>();
			if (c != null) {
				lore.add(Component.text("Owner: " + CompanyService.prettyPlayer(c.owner()), NamedTextColor.GRAY));
				lore.add(Component.text("Flags: lender=" + c.lenderAgency() + ", bank=" + c.bank(), NamedTextColor.GRAY));
				CompanyService.BankBalanceView bank = companies.bankBalance(c);
				if (bank != null) {
					// Cents are divided by 100.0 and formatted with Locale.ROOT so the decimal
					// separator is a dot: 12345 cents shows as $123.45.
					lore.add(Component.text(String.format(Locale.ROOT, "Bank: $%.2f + %d emeralds", bank.notesCents() / 100.0, bank.emeralds()), NamedTextColor.DARK_GRAY));
				}
				CompanyService.Proposal lp = companies.openProposal(c.id(), "LENDER");
				if (lp != null) lore.add(Component.text("Open LENDER: " + companies.proposalFundingSummary(lp), NamedTextColor.YELLOW));
				CompanyService.Proposal bp = companies.openProposal(c.id(), "BANK");
				if (bp != null) lore.add(Component.text("Open BANK: " + companies.proposalFundingSummary(bp), NamedTextColor.YELLOW));
			}
			lore.add(Component.text("Click for company GUI", NamedTextColor.YELLOW));
			meta.lore(lore);
			item.setItemMeta(meta);
			inv.setItem(slot++, item);
		}
		// Only a completely empty list shows this placeholder; an empty page past the last one
		// does not. Its slot 22 is below 45, so clicking it is handled like a company click,
		// through plainName and openCompany.
		if (names.isEmpty()) {
			inv.setItem(22, button(Material.PAPER, "No companies", List.of("Create one with the button below")));
		}
		p.openInventory(inv);
	}

	/**
	 * An unknown name sends a warning and falls back to the first page of the list, so the player
	 * is not left without a menu.
	 */
	public void openCompany(Player p, String companyName) {
		CompanyService.Company c = companies.findByName(companyName);
		if (c == null) {
			p.sendMessage(TextUtil.warn("Company not found."));
			openMain(p);
			return;
		}

		Inventory inv = Bukkit.createInventory(new CompanyHolder(c.name()), 54, Component.text("Company: " + c.name(), NamedTextColor.GOLD));
		ItemStack info = new ItemStack(Material.WRITABLE_BOOK);
		ItemMeta im = info.getItemMeta();
		// This " (Ltd)" suffix is the one plainName strips when reading a name back from an item.
		im.displayName(Component.text(c.name() + " (Ltd)", NamedTextColor.AQUA));
		List<Component> lore = new ArrayList<>();
		lore.add(Component.text("Owner: " + CompanyService.prettyPlayer(c.owner()), NamedTextColor.GRAY));
		lore.add(Component.text("Bank UUID: " + c.bankAccount(), NamedTextColor.DARK_GRAY));
		CompanyService.BankBalanceView bank = companies.bankBalance(c);
		if (bank != null) {
			lore.add(Component.text(String.format(Locale.ROOT, "Company bank: $%.2f, %d emeralds", bank.notesCents() / 100.0, bank.emeralds()), NamedTextColor.GRAY));
		}
		lore.add(Component.text("Directors: " + companies.directors(c.id()).size(), NamedTextColor.GRAY));
		lore.add(Component.text("Flags: lender=" + c.lenderAgency() + ", bank=" + c.bank(), NamedTextColor.GRAY));
		im.lore(lore);
		info.setItemMeta(im);
		inv.setItem(13, info);

		// These two buttons only run chat commands. The slot numbers used here are matched by the
		// switch in onClick, so moving an item means changing both places.
		inv.setItem(10, button(Material.CHEST, "Company Bank", List.of("View/manage notes + emerald balances", "Use /company bank subcommands for full operations")));
		inv.setItem(16, button(Material.GOLD_BLOCK, "Company Loans", List.of("View company loans", "Use /company loan for apply/repay")));

		inv.setItem(11, button(Material.LECTERN, "Proposal Status (Lender)", List.of("Open proposal status GUI")));
		inv.setItem(12, button(Material.LECTERN, "Proposal Status (Bank)", List.of("Open proposal status GUI")));

		inv.setItem(14, button(Material.LIME_WOOL, "Propose / Vote YES (Lender)", List.of("Creates proposal if absent", "Otherwise casts YES")));
		inv.setItem(15, button(Material.LIME_WOOL, "Propose / Vote YES (Bank)", List.of("Creates proposal if absent", "Otherwise casts YES")));
		inv.setItem(19, button(Material.RED_WOOL, "Vote NO (Lender)", List.of("Vote NO on open lender proposal")));
		inv.setItem(20, button(Material.RED_WOOL, "Vote NO (Bank)", List.of("Vote NO on open bank proposal")));

		inv.setItem(24, button(Material.BARRIER, "Cancel Lender Proposal", List.of("Proposer or OP only")));
		inv.setItem(25, button(Material.BARRIER, "Cancel Bank Proposal", List.of("Proposer or OP only")));

		inv.setItem(30, button(Material.PLAYER_HEAD, "Directors", List.of("List directors in chat", "Advanced add/remove via /company directors")));
		inv.setItem(31, button(Material.PAPER, "Chat Commands Help", List.of(
				"/company directors <company> add/remove <player>",
				"/company proposal status <company> <lender|bank>"
		)));
		inv.setItem(49, button(Material.ARROW, "Back", List.of("Return to company list")));
		p.openInventory(inv);
	}

	/**
	 * rawKind is passed to the service unchanged, but the title and holder use the kind of the
	 * returned proposal, so the vote buttons act on that kind. When no view comes back, the player
	 * is sent to the company panel, which falls back to the list if the company is gone.
	 */
	public void openProposalStatus(Player p, String companyName, String rawKind) {
		CompanyService.ProposalStatusView view = companies.proposalStatusView(companyName, rawKind);
		if (view == null) {
			p.sendMessage(TextUtil.warn("No open proposal found for that company/action."));
			openCompany(p, companyName);
			return;
		}
		String kind = view.proposal().kind();
		Inventory inv = Bukkit.createInventory(new ProposalHolder(view.company().name(), kind, view.company().name()), 54,
				Component.text("Proposal: " + view.company().name() + " " + kind, NamedTextColor.GOLD));

		inv.setItem(4, button(Material.BEACON, "Overview", List.of(
				"Votes YES=" + view.yesVotes() + ", NO=" + view.noVotes(),
				"Majority needed: " + view.majorityRequired() + " of " + view.directors(),
				"Funding: " + view.escrowedEmeralds() + "/" + view.costEmeralds() + " emeralds",
				"Remaining: " + view.remainingEmeralds(),
				"Online directors pool now: " + view.onlineActiveDirectorEmeralds()
		)));

		CompanyService.BankBalanceView bank = companies.bankBalance(view.company());
		if (bank != null) {
			inv.setItem(5, button(Material.CHEST, "Company Bank", List.of(
					String.format(Locale.ROOT, "$%.2f notes", bank.notesCents() / 100.0),
					bank.emeralds() + " emeralds"
			)));
		}

		// Director rows fill slots 9 through 44, so at most 36 directors are shown; the break
		// skips any further rows.
		int slot = 9;
		for (CompanyService.ProposalDirectorFunding row : view.directorsBreakdown()) {
			if (slot >= 45) break;
			ItemStack it = new ItemStack(row.online() ? Material.LIME_DYE : Material.GRAY_DYE);
			ItemMeta m = it.getItemMeta();
			m.displayName(Component.text(row.directorName(), NamedTextColor.AQUA));
			m.lore(List.of(
					Component.text("Vote: " + row.vote(), NamedTextColor.GRAY),
					Component.text("Escrowed: " + row.escrowedEmeralds() + " emeralds", NamedTextColor.GRAY),
					Component.text("Online: " + row.online() + " | Inventory emeralds now: " + row.onlineEmeralds(), NamedTextColor.GRAY)
			));
			it.setItemMeta(m);
			inv.setItem(slot++, it);
		}

		inv.setItem(47, button(Material.LIME_WOOL, "Vote YES", List.of("Cast YES on this proposal")));
		inv.setItem(48, button(Material.RED_WOOL, "Vote NO", List.of("Cast NO on this proposal")));
		inv.setItem(50, button(Material.BARRIER, "Cancel Proposal", List.of("Proposer or OP only", "Refunds/queues escrow")));
		inv.setItem(49, button(Material.ARROW, "Back", List.of("Back to company")));

		p.openInventory(inv);
	}

	/**
	 * The holder type check comes first, so clicks in any other inventory are left untouched.
	 */
	@EventHandler
	public void onClick(InventoryClickEvent e) {
		if (!(e.getWhoClicked() instanceof Player p)) return;
		Inventory inv = e.getView().getTopInventory();
		if (inv == null) return;
		InventoryHolder h = inv.getHolder();
		if (!(h instanceof MainHolder) && !(h instanceof CompanyHolder) && !(h instanceof ProposalHolder)) return;
		// Cancelling before the slot check also blocks clicks in the player's own inventory while
		// one of these menus is open, so no item can be moved in or out.
		e.setCancelled(true);

		int raw = e.getRawSlot();
		// Raw slots at or beyond the top inventory size belong to the player's inventory, and
		// negative raw slots to clicks outside the window; neither triggers an action.
		if (raw < 0 || raw >= inv.getSize()) return;
		ItemStack clicked = e.getCurrentItem();
		// Empty slots do nothing, so gaps in the layout need no case of their own.
		if (clicked == null || clicked.getType() == Material.AIR) return;

		if (h instanceof MainHolder mh) {
			// Any item in the company area is read as a company name through its display name,
			// which works because each entry's display name is exactly the company name.
			if (raw < 45) {
				String name = plainName(clicked);
				if (name != null) openCompany(p, name);
				return;
			}
			switch (raw) {
				case 45 -> openMain(p, Math.max(0, mh.page() - 1));
				case 53 -> openMain(p, mh.page() + 1);
				// The prompt takes two callbacks. The first receives the typed line, creates the
				// company, calls prompts.end itself and then reopens page 0. The second reopens
				// the page the player was on.
				case 49 -> prompts.begin(p, "Enter company name to create (3-32 chars)", input -> {
					String err = companies.createLtd(p, input.trim());
					prompts.end(p);
					p.sendMessage(err == null ? TextUtil.ok("Created Ltd company (cost 15 emeralds).") : TextUtil.warn(err));
					openMain(p, 0);
				}, () -> openMain(p, mh.page()));
				case 50 -> openMain(p, mh.page());
				default -> { }
			}
			return;
		}

		if (h instanceof CompanyHolder ch) {
			String company = ch.company();
			// Every action except the directors button reopens the company panel afterwards, so
			// the info book shows the new state; the directors button only sends chat.
			switch (raw) {
				case 10 -> p.performCommand("company bank " + company);
				case 16 -> p.performCommand("company loan " + company + " list");
				case 11 -> openProposalStatus(p, company, "lender");
				case 12 -> openProposalStatus(p, company, "bank");
				case 14 -> {
					String err = companies.propose(p, company, "lender");
					// A lender proposal that already exists is detected only by the words "already
					// an open proposal" in propose's error text. In that case the button casts a YES vote instead.
					// Changing that message in CompanyService changes what this button does.
					if (err != null && err.contains("already an open proposal")) {
						err = companies.castVote(p, company, "lender", true);
					}
					p.sendMessage(err == null ? TextUtil.ok("Lender proposal YES action applied.") : TextUtil.warn(err));
					openCompany(p, company);
				}
				case 15 -> {
					String err = companies.propose(p, company, "bank");
					// Same fallback as the lender button: an "already an open proposal" error turns
					// the click into a YES vote on the open bank proposal.
					if (err != null && err.contains("already an open proposal")) {
						err = companies.castVote(p, company, "bank", true);
					}
					p.sendMessage(err == null ? TextUtil.ok("Bank proposal YES action applied.") : TextUtil.warn(err));
					openCompany(p, company);
				}
				case 19 -> {
					String err = companies.castVote(p, company, "lender", false);
					p.sendMessage(err == null ? TextUtil.ok("Vote recorded.") : TextUtil.warn(err));
					openCompany(p, company);
				}
				case 20 -> {
					String err = companies.castVote(p, company, "bank", false);
					p.sendMessage(err == null ? TextUtil.ok("Vote recorded.") : TextUtil.warn(err));
					openCompany(p, company);
				}
				case 24 -> {
					String err = companies.cancelProposal(p, company, "lender");
					p.sendMessage(err == null ? TextUtil.ok("Proposal cancelled.") : TextUtil.warn(err));
					openCompany(p, company);
				}
				case 25 -> {
					String err = companies.cancelProposal(p, company, "bank");
					p.sendMessage(err == null ? TextUtil.ok("Proposal cancelled.") : TextUtil.warn(err));
					openCompany(p, company);
				}
				case 30 -> {
					CompanyService.Company c = companies.findByName(company);
					if (c != null) {
						// If the company no longer exists, nothing is sent and the panel stays
						// open.
						p.sendMessage(TextUtil.info("Directors: " + companies.directors(c.id()).stream().map(CompanyService::prettyPlayer).toList()));
					}
				}
				case 49 -> openMain(p);
				default -> { }
			}
			return;
		}

		// Reaching this line means the holder is a ProposalHolder, because the earlier check only
		// lets the three holder types through.
		ProposalHolder ph = (ProposalHolder) h;
		switch (raw) {
			case 47 -> {
				String err = companies.castVote(p, ph.company(), ph.kind(), true);
				p.sendMessage(err == null ? TextUtil.ok("Vote recorded.") : TextUtil.warn(err));
				openProposalStatus(p, ph.company(), ph.kind());
			}
			case 48 -> {
				String err = companies.castVote(p, ph.company(), ph.kind(), false);
				p.sendMessage(err == null ? TextUtil.ok("Vote recorded.") : TextUtil.warn(err));
				openProposalStatus(p, ph.company(), ph.kind());
			}
			// Cancelling returns to the company panel rather than to this status panel.
			case 50 -> {
				String err = companies.cancelProposal(p, ph.company(), ph.kind());
				p.sendMessage(err == null ? TextUtil.ok("Proposal cancelled.") : TextUtil.warn(err));
				openCompany(p, ph.company());
			}
			case 49 -> openCompany(p, ph.backCompany());
			default -> { }
		}
	}

	/**
	 * Recovers a company name from an item's display name as plain text. A " (Ltd)" suffix is cut
	 * off: "Acme (Ltd)" has cut 4 and gives "Acme". Because cut must be above 0, text that starts
	 * with the suffix is kept whole. Returns null when the item has no meta or no display name.
	 */
	private static String plainName(ItemStack item) {
		if (item == null || !item.hasItemMeta()) return null;
		if (item.getItemMeta().displayName() == null) return null;
		String s = PlainTextComponentSerializer.plainText().serialize(item.getItemMeta().displayName());
		if (s == null) return null;
		int cut = s.indexOf(" (Ltd)");
		return (cut > 0 ? s.substring(0, cut) : s).trim();
	}

	/**
	 * Builds a control item with a yellow name and one gray lore line per string. onClick finds
	 * controls by slot, not by this name.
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
