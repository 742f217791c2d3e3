// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.World;
import org.bukkit.entity.Player;

/** A map with its id and the renderers that draw it. */
public final class MapView {
    private final int id;
    private final World world;
    private final List<MapRenderer> renderers = new ArrayList<>();
    private final Map<MapRenderer, Map<Player, MapCanvas>> canvases = new HashMap<>();

    public MapView(int id, World world) {
        this.id = id;
        this.world = world;
    }

    public World getWorld() { return world; }

    public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }

    public void addRenderer(MapRenderer renderer) { renderers.add(renderer); }

    public boolean removeRenderer(MapRenderer renderer) { return renderers.remove(renderer); }

    /** The stand-in's own: a renderer's canvas for a viewer, which keeps its pixels between frames. */
    public MapCanvas canvas(MapRenderer renderer, Player viewer) {
        return canvases.computeIfAbsent(renderer, r -> new HashMap<>())
                .computeIfAbsent(renderer.isContextual() ? viewer : null, v -> new MapCanvas());
    }
}
