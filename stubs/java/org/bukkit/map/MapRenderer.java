// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
    /** Here every map is drawn for each player who looks at it, contextual or not. */
    public MapRenderer(boolean contextual) {}

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
