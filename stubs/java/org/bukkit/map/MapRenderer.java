// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
    private final boolean contextual;

    /** A contextual renderer draws on a canvas of each viewer's own; else all viewers share one. */
    public MapRenderer(boolean contextual) { this.contextual = contextual; }

    public boolean isContextual() { return contextual; }

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
