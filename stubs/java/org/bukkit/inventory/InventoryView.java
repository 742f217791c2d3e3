// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;

/** An open screen: the top inventory over the player's own. */
public final class InventoryView {
    private final HumanEntity player;
    private final Inventory top;
    private final PlayerInventory bottom;

    public InventoryView(HumanEntity player, Inventory top, PlayerInventory bottom) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
    }

    public HumanEntity getPlayer() { return player; }

    public Inventory getTopInventory() { return top; }

    public Component title() { return top.title(); }

    /** Raw slots past the top run through the player's storage rows, then the hotbar. */
    public ItemStack getItem(int rawSlot) {
        if (rawSlot < 0) return null;
        if (rawSlot < top.getSize()) return top.getItem(rawSlot);
        int i = rawSlot - top.getSize();
        if (i >= 36) return null;
        return bottom.getItem(i < 27 ? i + 9 : i - 27);
    }
}
