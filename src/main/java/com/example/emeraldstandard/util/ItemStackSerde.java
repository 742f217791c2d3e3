package com.example.emeraldstandard.util;

import org.bukkit.inventory.ItemStack;

/**
 * Whole item stacks as bytes, for database columns. Null and unreadable data give null.
 */
public final class ItemStackSerde {
    private ItemStackSerde() {}

    public static byte[] serialize(ItemStack item) {
        return item == null ? null : item.serializeAsBytes();
    }

    public static ItemStack deserialize(byte[] data) {
        if (data == null) return null;
        try {
            return ItemStack.deserializeBytes(data);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
