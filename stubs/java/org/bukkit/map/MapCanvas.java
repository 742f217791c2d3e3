// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit.map;

import java.awt.Color;

/** The 128×128 pixels of a map, as RGB. */
public final class MapCanvas {
    public static final int SIZE = 128;
    private final int[] rgb = new int[SIZE * SIZE];

    public void setPixelColor(int x, int y, Color color) {
        if (x < 0 || y < 0 || x >= SIZE || y >= SIZE) return;
        rgb[y * SIZE + x] = color == null ? 0 : color.getRGB() & 0xFFFFFF;
    }

    public Color getPixelColor(int x, int y) { return new Color(rgb[y * SIZE + x]); }

    /** Draws in the font's pixels, in the map's dark text colour. */
    public void drawText(int x, int y, MapFont font, String text) {
        int cx = x;
        for (char ch : text.toCharArray()) {
            boolean[][] g = font.glyph(ch);
            for (int row = 0; row < g.length; row++)
                for (int col = 0; col < g[row].length; col++)
                    if (g[row][col]) setPixelColor(cx + col, y + row, new Color(32, 32, 32));
            cx += (g.length == 0 ? 3 : g[0].length) + 1;
        }
    }
}
