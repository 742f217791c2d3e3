// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit;

import java.util.Locale;

/**
 * A plain subset of the game's materials. Each constant's spec holds: b = a placeable block,
 * n = not an item (cannot be held), e = edible, and a number = its maximum stack size (64 if none).
 */
public enum Material {
    AIR("bn"), STONE("b"), COBBLESTONE("b"), DIRT("b"), GRASS_BLOCK("b"), SAND("b"), GRAVEL("b"),
    OAK_LOG("b"), OAK_PLANKS("b"), GLASS("b"), OBSIDIAN("b"), TORCH("b"), WALL_TORCH("bn"),
    CRAFTING_TABLE("b"), FURNACE("b"), CHEST("b"), BOOKSHELF("b"), LECTERN("b"), BEACON("b"),
    WHITE_WOOL("b"), LIME_WOOL("b"), RED_WOOL("b"), LIME_CONCRETE("b"), RED_CONCRETE("b"),
    GRAY_STAINED_GLASS_PANE("b"), IRON_BLOCK("b"), GOLD_BLOCK("b"), DIAMOND_BLOCK("b"), EMERALD_BLOCK("b"),
    PLAYER_HEAD("b"), WATER("bn"), LAVA("bn"), FIRE("bn"),
    BEDROCK("b"), BARRIER("b"), COMMAND_BLOCK("b"), CHAIN_COMMAND_BLOCK("b"), REPEATING_COMMAND_BLOCK("b"),
    STRUCTURE_BLOCK("b"), STRUCTURE_VOID("b"), JIGSAW("b"), SPAWNER("b"), END_PORTAL_FRAME("b"), LIGHT("b"),
    REDSTONE(""), REDSTONE_WIRE("bn"), REDSTONE_TORCH("b"), REDSTONE_BLOCK("b"), REPEATER("b"), COMPARATOR("b"),
    PISTON("b"), STICKY_PISTON("b"), OBSERVER("b"), HOPPER("b"), DISPENSER("b"), DROPPER("b"), LEVER("b"),
    OAK_BUTTON("b"), STONE_BUTTON("b"), STONE_PRESSURE_PLATE("b"), DAYLIGHT_DETECTOR("b"), TNT("b"),
    EMERALD(""), DIAMOND(""), IRON_INGOT(""), GOLD_INGOT(""), COAL(""), STICK(""), STRING(""), LEATHER(""),
    FEATHER(""), BONE(""), FLINT(""), GUNPOWDER(""), SLIME_BALL(""), ENDER_PEARL("16"), PAPER(""), BOOK(""),
    WRITABLE_BOOK("1"), KNOWLEDGE_BOOK("1"), NAME_TAG(""), COMPASS(""), CLOCK(""), MAP(""), FILLED_MAP(""),
    GRAY_DYE(""), LIME_DYE(""), RED_DYE(""), BUCKET("16"), WATER_BUCKET("1"), SADDLE("1"), GLASS_BOTTLE(""),
    EXPERIENCE_BOTTLE(""), DEBUG_STICK("1"), ZOMBIE_SPAWN_EGG(""),
    APPLE("e"), GOLDEN_APPLE("e"), BREAD("e"), BEEF("e"), COOKED_BEEF("e"), CHICKEN("e"), COOKED_CHICKEN("e"),
    CARROT("e"), POTATO("e"), BAKED_POTATO("e"), COOKIE("e"), MELON_SLICE("e"), PUMPKIN_PIE("e"), CAKE("b1"),
    POTION("1"), SPLASH_POTION("1"), LINGERING_POTION("1"), TIPPED_ARROW(""),
    WOODEN_PICKAXE("1"), STONE_PICKAXE("1"), IRON_PICKAXE("1"), DIAMOND_PICKAXE("1"), IRON_AXE("1"),
    DIAMOND_AXE("1"), IRON_SHOVEL("1"), IRON_HOE("1"), SHEARS("1"), FISHING_ROD("1"), FLINT_AND_STEEL("1"),
    WOODEN_SWORD("1"), IRON_SWORD("1"), DIAMOND_SWORD("1"), BOW("1"), CROSSBOW("1"), TRIDENT("1"), SHIELD("1"),
    ARROW(""), IRON_HELMET("1"), IRON_CHESTPLATE("1"), IRON_LEGGINGS("1"), IRON_BOOTS("1"), DIAMOND_CHESTPLATE("1");

    private final boolean block;
    private final boolean item;
    private final boolean edible;
    private final int maxStack;

    Material(String spec) {
        this.block = spec.indexOf('b') >= 0;
        this.item = spec.indexOf('n') < 0;
        this.edible = spec.indexOf('e') >= 0;
        String digits = spec.replaceAll("\\D", "");
        this.maxStack = digits.isEmpty() ? 64 : Integer.parseInt(digits);
    }

    public boolean isBlock() { return block; }

    public boolean isItem() { return item; }

    public boolean isEdible() { return edible; }

    public boolean isAir() { return this == AIR; }

    public int getMaxStackSize() { return maxStack; }

    /** Case-insensitive, with an optional "minecraft:" prefix; null for an unknown name. */
    public static Material matchMaterial(String name) {
        // A null name gives null in this stub, whereas Bukkit's matchMaterial rejects a null name
        // with an IllegalArgumentException.
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        n = n.replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
