/*
 * Checks which category FeePolicy picks for each material by giving every category its own listing
 * fee and reading back the fee each material gets, so one number identifies the chosen category.
 */
package com.example.emeraldstandard.market.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.emeraldstandard.fees.FeePolicy;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class CategoryTest {
    @Test
    void eachMaterialTakesTheFeesOfItsFirstMatchingCategory() {
        YamlConfiguration c = new YamlConfiguration();
        Category[] cats = {Category.BLOCKS, Category.ITEMS, Category.FOOD, Category.POTIONS, Category.TOOLS, Category.COMBAT, Category.REDSTONE};
        // Category i gets i + 1 dollars, so BLOCKS costs $1 and REDSTONE costs $7, and no two
        // categories share a fee.
        for (int i = 0; i < cats.length; i++) c.set("market.fees.categories." + cats[i].name() + ".listingFeeDollars", i + 1);
        FeePolicy fees = new FeePolicy(c);
        Object[][] expected = {
                {Material.STONE, 1}, {Material.PAPER, 2}, {Material.COOKED_BEEF, 3},
                {Material.SPLASH_POTION, 4}, {Material.IRON_PICKAXE, 5}, {Material.SHEARS, 5},
                {Material.DIAMOND_SWORD, 6}, {Material.ARROW, 6}, {Material.IRON_BOOTS, 6},
                {Material.REPEATER, 7}, {Material.TNT, 7}, {Material.REDSTONE, 7}, {Material.OAK_BUTTON, 7},
        };
        for (Object[] e : expected) {
            // The expected dollars become cents: TNT expects 7 × 100 = 700, the REDSTONE fee, even
            // though TNT is also a block. The material name labels a failing case.
            assertEquals((int) e[1] * 100L, fees.feesFor((Material) e[0]).listingFeeCents(), e[0].toString());
        }
    }
}
