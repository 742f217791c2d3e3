// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit.map;

/**
 * The stand-in's own 3×5 pixel font for digits, letters and a few signs. Each glyph is five rows
 * of three bits, top row first; unknown characters are a blank.
 */
public class MinecraftFont extends MapFont {
    public static final MinecraftFont Font = new MinecraftFont();

    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ$.,:-+%/()<>=#";
    private static final short[] BITS = {
        0x7B6F, 0x2C97, 0x73E7, 0x72CF, 0x5BC9, 0x79CF, 0x79EF, 0x7292, 0x7BEF, 0x7BCF,
        0x2BED, 0x6BAE, 0x3923, 0x6B6E, 0x79A7, 0x79A4, 0x396B, 0x5BED, 0x7497, 0x126A,
        0x5BAD, 0x4927, 0x5FED, 0x6B6D, 0x2B6A, 0x6BA4, 0x2B73, 0x6BAD, 0x388E, 0x7492,
        0x5B6F, 0x5B6A, 0x5BFD, 0x5AAD, 0x5A92, 0x72A7, 0x3C9E, 0x0002, 0x0014, 0x0410,
        0x01C0, 0x05D0, 0x52A5, 0x12A4, 0x2922, 0x224A, 0x1511, 0x4454, 0x0E38, 0x5F7D,
    };

    @Override
    public boolean[][] glyph(char ch) {
        int i = CHARS.indexOf(Character.toUpperCase(ch));
        boolean[][] g = new boolean[5][3];
        if (i < 0) return g;
        for (int b = 0; b < 15; b++) g[b / 3][b % 3] = (BITS[i] >> (14 - b) & 1) != 0;
        return g;
    }
}
