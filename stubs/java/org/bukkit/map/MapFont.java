// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit.map;

/** A bitmap font: each character is rows of lit pixels. */
public abstract class MapFont {
    public abstract boolean[][] glyph(char ch);

    public int getHeight() { return glyph('A').length; }

    public int getWidth(String text) {
        int w = 0;
        for (char ch : text.toCharArray()) w += glyph(ch)[0].length + 1;
        return Math.max(0, w - 1);
    }
}
