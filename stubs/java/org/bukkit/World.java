// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A world with a difficulty, a spawn point and the items dropped on its ground. */
public final class World {
    private final String name;
    private Difficulty difficulty = Difficulty.NORMAL;
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public Difficulty getDifficulty() { return difficulty; }

    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }

    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    public Item dropItemNaturally(Location location, ItemStack item) {
        Item drop = new Item(location.clone(), item.clone());
        entities.add(drop);
        return drop;
    }

    public List<Entity> getEntities() { return entities; }
}
