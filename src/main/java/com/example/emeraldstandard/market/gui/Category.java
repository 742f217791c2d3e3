package com.example.emeraldstandard.market.gui;

import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Material;

/**
 * Groups of materials: the tabs of the market screen and the keys of the per-category fees and
 * collateral ratios. The filters only read the material, so they never throw.
 */
public enum Category {
    ALL(Material::isItem),
    BLOCKS(Material::isBlock),
    ITEMS(m -> m.isItem() && !m.isBlock()),
    FOOD(Material::isEdible),
    POTIONS(m -> m.name().endsWith("POTION")),
    TOOLS(m -> endsWith(m, "_PICKAXE", "_AXE", "_SHOVEL", "_HOE")
            || Set.of(Material.SHEARS, Material.FISHING_ROD, Material.FLINT_AND_STEEL).contains(m)),
    COMBAT(m -> endsWith(m, "_SWORD", "_HELMET", "_CHESTPLATE", "_LEGGINGS", "_BOOTS", "ARROW")
            || Set.of(Material.BOW, Material.CROSSBOW, Material.TRIDENT, Material.SHIELD).contains(m)),
    REDSTONE(m -> m.name().startsWith("REDSTONE") || endsWith(m, "_BUTTON", "_PRESSURE_PLATE", "PISTON")
            || Set.of(Material.REPEATER, Material.COMPARATOR, Material.OBSERVER, Material.HOPPER, Material.DISPENSER,
                    Material.DROPPER, Material.LEVER, Material.DAYLIGHT_DETECTOR, Material.TNT).contains(m));

    public final Predicate<Material> filter;

    Category(Predicate<Material> filter) {
        this.filter = filter;
    }

    private static boolean endsWith(Material m, String... suffixes) {
        for (String s : suffixes) if (m.name().endsWith(s)) return true;
        return false;
    }
}
