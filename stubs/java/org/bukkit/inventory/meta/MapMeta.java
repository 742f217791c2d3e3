// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.map.MapView;

/** The meta of a filled map: the map it shows. */
public class MapMeta extends ItemMeta {
    private MapView view;

    public boolean hasMapView() { return view != null; }

    public MapView getMapView() { return view; }

    public void setMapView(MapView view) { this.view = view; }

    @Override public boolean isEmpty() { return super.isEmpty() && view == null; }

    @Override public MapMeta clone() { return (MapMeta) super.clone(); }

    @Override public boolean equals(Object o) { return super.equals(o) && Objects.equals(view, ((MapMeta) o).view); }

    @Override public int hashCode() { return super.hashCode() * 31 + Objects.hashCode(view); }
}
