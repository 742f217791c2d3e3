// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy: changes reach the stack only through setItemMeta. Null for AIR. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        if (meta != null) return meta.clone();
        // Only FILLED_MAP gets its own meta subtype here, unlike the real server, which gives many
        // materials their own meta kind.
        return type == Material.FILLED_MAP ? new MapMeta() : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta meta) {
        // Any meta is taken and true comes back every time, unlike Bukkit, which returns false for
        // meta that does not fit the material.
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    /** Same type and meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(metaOrEmpty(), other.metaOrEmpty());
    }

    private ItemMeta metaOrEmpty() { return hasItemMeta() ? meta : null; }

    @Override
    public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.meta = meta == null ? null : meta.clone();
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount); }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + "}"; }

    /**
     * The stand-in's own byte form: type, amount, display name, lore and flags, each text as its
     * plain content with its colour.
     */
    public byte[] serializeAsBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(type.name());
            out.writeInt(amount);
            // Enchantments, map data and other meta are lost here, unlike Paper, which stores the
            // whole item.
            ItemMeta m = hasItemMeta() ? meta : new ItemMeta();
            writeText(out, m.displayName());
            List<Component> lore = m.lore() == null ? List.of() : m.lore();
            out.writeInt(lore.size());
            for (Component c : lore) writeText(out, c);
            out.writeInt(m.getItemFlags().size());
            for (ItemFlag f : m.getItemFlags()) out.writeUTF(f.name());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            ItemStack s = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            ItemMeta m = s.getItemMeta();
            m.displayName(readText(in));
            int n = in.readInt();
            List<Component> lore = new ArrayList<>();
            for (int i = 0; i < n; i++) lore.add(readText(in));
            m.lore(lore.isEmpty() ? null : lore);
            n = in.readInt();
            for (int i = 0; i < n; i++) m.addItemFlags(ItemFlag.valueOf(in.readUTF()));
            s.setItemMeta(m);
            return s;
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a serialized item", e);
        }
    }

    private static void writeText(DataOutputStream out, Component c) throws IOException {
        out.writeBoolean(c != null);
        if (c == null) return;
        out.writeUTF(PlainTextComponentSerializer.plainText().serialize(c));
        out.writeInt(c.color() == null ? -1 : c.color().value());
    }

    private static Component readText(DataInputStream in) throws IOException {
        if (!in.readBoolean()) return null;
        String text = in.readUTF();
        int color = in.readInt();
        return color < 0 ? Component.text(text) : Component.text(text, TextColor.color(color));
    }
}
