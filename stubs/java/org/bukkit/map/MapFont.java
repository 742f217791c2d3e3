// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit.map;

/** A bitmap font: each character is rows of lit pixels. */
public abstract class MapFont {
    public abstract boolean[][] glyph(char ch);
}
