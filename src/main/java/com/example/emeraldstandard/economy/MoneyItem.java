package com.example.emeraldstandard.economy;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/** The emerald, the item that is money here, as the bank handles it in a player's inventory. */
public final class MoneyItem {
    public MoneyItem(Plugin plugin) {
    }

    /** Emeralds in every slot of the inventory. */
    public int count(Player p) {
        int n = 0;
        for (ItemStack s : p.getInventory().getContents()) {
            if (s != null && s.getType() == Material.EMERALD) n += s.getAmount();
        }
        return n;
    }

    /** Takes up to amount emeralds in slot order and returns how many were taken. */
    public int take(Player p, int amount) {
        int left = amount;
        PlayerInventory inv = p.getInventory();
        for (int i = 0; i < inv.getSize() && left > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s == null || s.getType() != Material.EMERALD) continue;
            int take = Math.min(left, s.getAmount());
            s.setAmount(s.getAmount() - take);
            inv.setItem(i, s.getAmount() <= 0 ? null : s);
            left -= take;
        }
        return amount - left;
    }

    /** Gives emeralds a stack at a time; what does not fit is dropped at the player's feet. */
    public void give(Player p, int amount) {
        for (int left = amount; left > 0; left -= 64) {
            p.getInventory().addItem(new ItemStack(Material.EMERALD, Math.min(64, left))).values()
                    .forEach(rem -> p.getWorld().dropItemNaturally(p.getLocation(), rem));
        }
    }
}
