// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;

/** A map with its id and the renderers that draw it. */
public final class MapView {
    private final int id;
    private final World world;
    private final List<MapRenderer> renderers = new ArrayList<>();

    public MapView(int id, World world) {
        this.id = id;
        this.world = world;
    }

    public World getWorld() { return world; }

    public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }

    public void addRenderer(MapRenderer renderer) { renderers.add(renderer); }

    public boolean removeRenderer(MapRenderer renderer) { return renderers.remove(renderer); }
}
