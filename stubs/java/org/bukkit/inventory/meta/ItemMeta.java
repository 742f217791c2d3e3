// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemFlag;

/** Display name, lore and flags of an item. Plain items have no enchantments or model data. */
public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    public Component displayName() { return displayName; }

    public void displayName(Component name) { this.displayName = name; }

    public boolean hasDisplayName() { return displayName != null; }

    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }

    public void lore(List<? extends Component> lines) { this.lore = lines == null ? null : new ArrayList<>(lines); }

    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }

    public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : flags); }

    /**
     * Always false in this stub, which holds no enchantments; Paper's ItemMeta reports true once
     * an enchantment is added.
     */
    public boolean hasEnchants() { return false; }

    /**
     * Always false here; in Paper it is true once custom model data has been set.
     */
    public boolean hasCustomModelData() { return false; }

    public boolean isEmpty() { return displayName == null && !hasLore() && flags.isEmpty(); }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta c = (ItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.flags = EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : flags);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && o.getClass() == getClass() && Objects.equals(displayName, m.displayName)
                && Objects.equals(lore, m.lore) && flags.equals(m.flags);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, flags); }
}
