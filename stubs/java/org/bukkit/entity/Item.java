// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** An item stack lying on the ground. */
public final class Item implements Entity {
    private final UUID id = UUID.randomUUID();
    private Location location;
    private final ItemStack stack;

    public Item(Location location, ItemStack stack) {
        this.location = location;
        this.stack = stack;
    }

    @Override public UUID getUniqueId() { return id; }

    @Override public Location getLocation() { return location.clone(); }

    @Override public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }
}
