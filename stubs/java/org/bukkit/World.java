// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A world with a difficulty and a spawn point. */
public final class World {
    private final String name;
    private Difficulty difficulty = Difficulty.NORMAL;

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public Difficulty getDifficulty() { return difficulty; }

    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }

    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    public Item dropItemNaturally(Location location, ItemStack item) {
        return new Item(location.clone(), item.clone());
    }
}
