// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
