/*
 * Reads market fee settings from configuration once, at construction, and answers which buy tax,
 * sell tax and listing fee apply to a material. Values cascade: global defaults, per-category
 * blocks that fall back to the defaults key by key, and per-item blocks that fall back to the
 * item's category fees. feesFor looks in the item map first, then the category, then the defaults.
 */
package com.example.emeraldstandard.fees;

import com.example.emeraldstandard.market.gui.Category;

import java.util.EnumMap;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class FeePolicy {
  /**
   * Taxes are in parts per million, 10,000 per percent; the listing fee is in whole cents.
   */
  public record Fees(int buyTaxPpm, int sellTaxPpm, long listingFeeCents) { }

  private final Fees defaults;
  private final EnumMap<Category, Fees> byCategory = new EnumMap<>(Category.class);
  private final EnumMap<Material, Fees> byItem = new EnumMap<>(Material.class);

  public FeePolicy(FileConfiguration c) {
    this.defaults = readFees(c, "market.fees.defaults");

    for (Category cat : Category.values()) {
      // ALL never gets its own block, and resolveCategory never looks it up.
      if (cat == Category.ALL) continue;
      String path = "market.fees.categories." + cat.name();
      byCategory.put(cat, readFees(c, path, defaults));
    }

    ConfigurationSection items = c.getConfigurationSection("market.fees.items");
    if (items != null) {
      for (String key : items.getKeys(false)) {
        Material m = Material.matchMaterial(key);
        // Unknown keys and AIR are skipped without an error.
        if (m == null || m == Material.AIR) continue;
        // An item block that sets only sellTaxPercent keeps its category's buy tax and listing
        // fee.
        byItem.put(m, readFees(c, "market.fees.items." + key, resolveCategory(m)));
      }
    }
  }

  public Fees feesFor(Material material) {
    Fees item = byItem.get(material);
    if (item != null) return item;
    Fees cat = resolveCategory(material);
    return (cat != null) ? cat : defaults;
  }

  private Fees resolveCategory(Material m) {
    if (m == null) return defaults;
    // Priority: combat > tools > potions > food > redstone > blocks > items
    Category[] order = new Category[] {
      Category.COMBAT, Category.TOOLS, Category.POTIONS,
      Category.FOOD, Category.REDSTONE, Category.BLOCKS, Category.ITEMS
    };
    // The first matching category in this order wins, so a material that fits several filters
    // takes the earliest one's fees.
    for (Category cat : order) {
      if (cat.filter.test(m)) return byCategory.getOrDefault(cat, defaults);
    }
    return defaults;
  }

  private static Fees readFees(FileConfiguration c, String path) {
    double buyPct = c.getDouble(path + ".buyTaxPercent", 0.0);
    double sellPct = c.getDouble(path + ".sellTaxPercent", 0.0);
    double listingDollars = c.getDouble(path + ".listingFeeDollars", 0.0);
    return new Fees(percentToPpm(buyPct), percentToPpm(sellPct), dollarsToCents(listingDollars));
  }

  private static Fees readFees(FileConfiguration c, String path, Fees fallback) {
    // The fallback is turned back into percent and dollars so the configuration default is in the
    // same units as the keys being read.
    double buyPct = c.getDouble(path + ".buyTaxPercent", ppmToPercent(fallback.buyTaxPpm));
    double sellPct = c.getDouble(path + ".sellTaxPercent", ppmToPercent(fallback.sellTaxPpm));
    double listingDollars = c.getDouble(path + ".listingFeeDollars", fallback.listingFeeCents / 100.0);
    return new Fees(percentToPpm(buyPct), percentToPpm(sellPct), dollarsToCents(listingDollars));
  }

  public static int percentToPpm(double pct) {
    // For example, 2.5 percent gives 25000 ppm; negative percentages clamp to 0.
    long ppm = Math.round(pct * 10000.0);
    return (int) Math.max(0, ppm);
  }

  public static double ppmToPercent(int ppm) {
    return ppm / 10000.0;
  }

  public static long dollarsToCents(double dollars) {
    // For example, 1.5 dollars gives 150 cents; negative amounts clamp to 0.
    return Math.max(0, Math.round(dollars * 100.0));
  }
}
