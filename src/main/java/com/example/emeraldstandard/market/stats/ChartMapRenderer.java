/*
 * Draws a 128x128 map canvas as a candlestick chart of one material's recent price history from
 * MarketService, with optional grid, axis labels and a title and footer legend. Each render call
 * fetches the history window and the current quote. It skips the redraw when a hash of its inputs
 * is unchanged and under a second has passed. Otherwise it lays out the plot area, buckets the
 * series into candles with buildCandles, builds a padded price scale, and draws the grid, candles,
 * a reference price line and the legend text. The pixel helpers clip every write to the 0..127
 * canvas.
 */
package com.example.emeraldstandard.market.stats;

import com.example.emeraldstandard.market.MarketService;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.map.MinecraftFont;

/**
 * Map renderer that draws a candlestick chart with basic axes and legend.
 */
public final class ChartMapRenderer extends MapRenderer {
    private final MarketService market;
    private final Material material;
    private final MarketTimeframe timeframe;
    private final boolean showAxes;
    private final boolean showLegend;
    private final int maxPoints;

    /**
     * Throttle state, written only when a redraw actually happens, so the one-second window counts
     * from the last drawn frame.
     */
    private long lastRedrawMillis = 0L;
    private int lastHash = 0;

    /**
     * OHLC values in the series' own units, which the legend formats as cents by dividing by 100.
     */
    private record Candle(long open, long high, long low, long close) {}

    public ChartMapRenderer(MarketService market, Material material, MarketTimeframe timeframe) {
        // Turns on both axes and legend and takes the point cap from the timeframe.
        this(market, material, timeframe, true, true, timeframe.maxPoints);
    }

    public ChartMapRenderer(MarketService market, Material material, MarketTimeframe timeframe, boolean showAxes, boolean showLegend, int maxPoints) {
        // Passing false shares one canvas among all viewers, as the chart is the same for each, so
        // the throttle fields below serve all of them.
        super(false);
        this.market = market;
        this.material = material;
        this.timeframe = timeframe;
        this.showAxes = showAxes;
        this.showLegend = showLegend;
        this.maxPoints = maxPoints;
    }

    @Override
    public void render(MapView map, MapCanvas canvas, Player player) {
        List<Long> series = market.historyWindow(material, timeframe.windowMillis, maxPoints);
        MarketService.Quote q = market.quote(material);

        // Combines the series contents with the display options; the quote is not part of the
        // hash, so a quote change alone shows only after the one-second window ends.
        int h = 31 * series.hashCode()
                + material.hashCode() + timeframe.hashCode()
                + (showAxes ? 1 : 0) * 17
                + (showLegend ? 1 : 0) * 43;
        long now = System.currentTimeMillis();
        if (h == lastHash && now - lastRedrawMillis < 1000) return; // throttle per-second unless data changed
        lastHash = h;
        lastRedrawMillis = now;

        // Layout
        int titleH = showLegend ? 10 : 1;
        int footerH = showLegend ? 18 : 1;
        int leftPad = showAxes ? 20 : 3; // space for Y-axis labels
        int rightPad = 2;
        int top = Math.max(1, titleH + 1);
        // With legend and axes: top 11, height 128-11-18-2 = 97, width 128-20-2 = 106. Without
        // either: top 2, height 123, left 3, width 123.
        int height = 128 - top - footerH - 2;
        int left = leftPad;
        int width = 128 - leftPad - rightPad;
        if (width < 16 || height < 16) {
            // Too small to draw anything
            return;
        }

        // Background
        fill(canvas, 0, 0, 128, 128, new Color(18, 24, 30));
        if (showLegend) {
            fill(canvas, 0, 0, 128, titleH, new Color(30, 38, 46));
            fill(canvas, 0, 128 - footerH, 128, footerH, new Color(24, 30, 36));
        }

        // Plot region
        fill(canvas, left, top, width, height, new Color(10, 14, 18));

        // Build candles from the series
        List<Candle> candles = buildCandles(series, Math.min(36, Math.max(8, width / 3)));
        // The target candle count is width/3 clamped to 8..36, so width 106 asks for 35. An empty
        // series gives no candles, and the chart then falls back to a single flat candle.
        if (candles.isEmpty()) {
            Long ref0 = q.smoothedCents() != null ? q.smoothedCents() : (q.lastTradeCents() != null ? q.lastTradeCents() : q.markCents());
            // Fallback order is smoothed, then last trade, then mark; with no price at all, or a
            // price below 1, the seed is 1 so the scale below still has a positive base.
            long seed = Math.max(1, ref0 == null ? 1L : ref0);
            candles = List.of(new Candle(seed, seed, seed, seed));
        }

        // Compute price scale with 10% padding and ensure visible range
        long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
        // The scale spans the lowest low to the highest high. Example: lows 1000 and highs 1200
        // give range 200 and pad 20, so the axis runs 980..1220.
        for (Candle c : candles) { min = Math.min(min, c.low); max = Math.max(max, c.high); }
        if (min == Long.MAX_VALUE) min = 1L;
        if (max == Long.MIN_VALUE) max = min + 1;
        long range = Math.max(1, max - min);
        long pad = Math.max(1, (long) Math.ceil(range * 0.10));
        // The lower bound never drops below 1, so the padding can be lopsided near zero.
        min = Math.max(1, min - pad);
        max = max + pad;
        range = Math.max(1, max - min);
        long medianRef = candles.get(candles.size() / 2).close;
        // The range must be at least 4, half the candle count and 1% of the middle candle's close.
        // Example: 35 flat candles at 500 pad to 499..501, range 2, while the minimum is 17. The
        // midpoint is then 500 and half is 9, so the axis becomes 491..508.
        long minVisibleRange = Math.max(4, Math.max(candles.size()/2L, Math.round(Math.max(1, medianRef) * 0.01)));
        if (range < minVisibleRange) {
            // Recenter around midpoint with minimum range
            long mid = min + range/2;
            long half = (minVisibleRange + 1) / 2;
            min = Math.max(1, mid - half);
            max = min + minVisibleRange;
        }

        // Axes and grid
        if (showAxes) {
            // Grid lines (horizontal) at 0,50,100%
            for (int i = 0; i <= 2; i++) {
                // Rows at the top, middle and bottom of the plot, which are 11, 59 and 107 for the
                // default layout. They are labelled with max, the midpoint and min.
                int y = top + (height - 1) * i / 2;
                Color gridC = new Color(28, 34, 40);
                hLine(canvas, left, left + width - 1, y, gridC);
                // Y labels
                long labelVal = max - Math.round((max - min) * (i / 2.0));
                // The label starts at x 1 inside the left padding, raised 3 pixels so its text
                // straddles the grid row.
                safeDrawText(canvas, 1, Math.max(0, y - 3), shortMoney(labelVal, true), new Color(210, 210, 210));
            }
            // Vertical grid lines
            int xTicks = width < 60 ? 2 : 4;
            for (int i = 0; i <= xTicks; i++) {
                // Spreads xTicks+1 lines evenly: 5 lines when the plot is at least 60 wide,
                // otherwise 3.
                int x = left + (width - 1) * i / Math.max(1, xTicks);
                vLine(canvas, x, top, top + height - 1, new Color(24, 30, 36));
            }
            // Axis frame
            hLine(canvas, left, left + width - 1, top + height - 1, new Color(95, 105, 115));
            vLine(canvas, left, top, top + height - 1, new Color(95, 105, 115));
        }

        // Draw candles
        int n = candles.size();
        // With width 106 and 35 candles, step is 3 and bodyWidth is 2, so each body covers
        // cx-1..cx.
        int step = Math.max(2, width / Math.max(1, n));
        int bodyWidth = Math.max(1, Math.min(4, step - 1));
        for (int i = 0; i < n; i++) {
            Candle c = candles.get(i);
            // Spreads candle centres from the left edge to the last plot column; a single candle
            // sits in the middle.
            int cx = left + (n == 1 ? (width / 2) : (i * (width - 1) / (n - 1)));
            int yHigh = priceToY(c.high, min, max, top, height);
            int yLow  = priceToY(c.low,  min, max, top, height);
            int yOpen = priceToY(c.open, min, max, top, height);
            int yClose= priceToY(c.close,min, max, top, height);
            boolean up = c.close >= c.open;
            Color wick = up ? new Color(85, 220, 120) : new Color(235, 95, 95);
            Color body = up ? new Color(70, 200, 105) : new Color(210, 80, 80);

            // If wick collapses to a pixel, nudge to ensure visibility
            if (c.high != c.low && yHigh == yLow) {
                if (yLow < top + height - 1) yLow++;
                else yHigh--;
            }

            // Wick
            vLine(canvas, cx, Math.min(yHigh, yLow), Math.max(yHigh, yLow), wick);

            // Body (draw even if height 1px)
            int x1 = cx - bodyWidth / 2;
            int x2 = cx + (bodyWidth - 1) / 2;
            int y1 = Math.min(yOpen, yClose);
            int y2 = Math.max(yOpen, yClose);
            // The same one-pixel stretch keeps a real open-to-close move visible as a two-row
            // body.
            if (c.open != c.close && y1 == y2) {
                if (y2 < top + height - 1) y2++;
                else if (y1 > top) y1--;
            }
            if (y1 == y2) {
                hLine(canvas, x1, x2, y1, body);
            } else {
                fill(canvas, x1, y1, Math.max(1, x2 - x1 + 1), Math.max(1, y2 - y1 + 1), body);
            }
        }

        // Reference line (smoothed/mark/last)
        Long ref = q.smoothedCents() != null ? q.smoothedCents() : (q.markCents() != null ? q.markCents() : q.lastTradeCents());
        // Unlike the empty-series fallback, this prefers mark over last trade. priceToY clamps, so
        // a reference outside the scale is drawn on the plot's top or bottom edge.
        if (ref != null) {
            int y = priceToY(ref, min, max, top, height);
            hLine(canvas, left, left + width - 1, y, new Color(240, 210, 90));
        }

        // Legend and footer
        if (showLegend) {
            // The title fits the 10-pixel band at y 1. The two legend rows at y 110 and 119 sit
            // inside the 18-pixel footer that starts at 110.
            String title = trim((shortName(material.name()) + " " + timeframe.label), 20);
            String l1 = trim("L:" + money(q.lastTradeCents()) + " B:" + money(q.bestBidCents()) + " A:" + money(q.bestAskCents()), 24);
            // Shows the padded axis bounds actually used for drawing, not the raw data extremes,
            // plus the candle count.
            String l2 = trim("R:" + shortMoney(min, false) + "-" + shortMoney(max, false) + " C:" + candles.size(), 24);
            safeDrawText(canvas, 2, 1, title, new Color(230, 230, 230));
            safeDrawText(canvas, 2, 110, l1, new Color(220, 220, 220));
            safeDrawText(canvas, 2, 119, l2, new Color(190, 200, 210));
        }
    }

    /** Convert the raw series into OHLC candles across targetCandles buckets. */
    private static List<Candle> buildCandles(List<Long> series, int targetCandles) {
        // A null or empty series yields no candles, which render replaces with a flat seed candle.
        if (series == null || series.isEmpty()) return List.of();
        int n = series.size();
        // Capping at the series size gives every bucket at least one point.
        int candles = Math.max(1, Math.min(targetCandles, n));
        List<Candle> out = new ArrayList<>(candles);
        for (int i = 0; i < candles; i++) {
            // Buckets split the indices proportionally, and the last bucket is forced to end at
            // n-1. Example: n 100 and 35 candles give buckets 0..1, then 2..4, and so on. Open is
            // the first value of a bucket and close is its last.
            int start = (int) Math.floor((i * (double) n) / candles);
            int end   = (int) Math.floor(((i + 1) * (double) n) / candles) - 1;
            if (i == candles - 1) end = n - 1;
            if (start < 0) start = 0;
            if (end < start) end = start;
            long open = series.get(start);
            long close = series.get(end);
            long low = Long.MAX_VALUE, high = Long.MIN_VALUE;
            for (int j = start; j <= end && j < n; j++) {
                long v = series.get(j);
                if (v < low) low = v;
                if (v > high) high = v;
            }
            if (low == Long.MAX_VALUE) low = open;
            if (high == Long.MIN_VALUE) high = open;
            out.add(new Candle(open, high, low, close));
        }
        return out;
    }

    private static int priceToY(long p, long min, long max, int top, int height) {
        double norm = (p - min) / (double) Math.max(1, max - min);
        norm = Math.max(0.0, Math.min(1.0, norm));
        // The highest price maps to row top and the lowest to top+height-1, and out-of-range
        // prices are clamped to the edges. With top 11 and height 97, min maps to 107.
        return top + height - 1 - (int) Math.round(norm * (height - 1));
    }

    /**
     * Skips empty text, clamps the origin to non-negative, and swallows anything drawText throws
     * so the rest of the frame still draws.
     */
    private static void safeDrawText(MapCanvas canvas, int x, int y, String text, Color color) {
        if (text == null || text.isEmpty()) return;
        try { canvas.drawText(Math.max(0, x), Math.max(0, y), MinecraftFont.Font, text); }
        catch (Throwable ignored) {}
    }

    private static void fill(MapCanvas c, int x, int y, int w, int h, Color color) {
        int sx = Math.max(0, x), sy = Math.max(0, y);
        // The end coordinates are exclusive and clipped to 128, so w and h are pixel counts.
        int ex = Math.min(128, x + w), ey = Math.min(128, y + h);
        for (int yy = sy; yy < ey; yy++) for (int xx = sx; xx < ex; xx++) c.setPixelColor(xx, yy, color);
    }

    private static void hLine(MapCanvas c, int x1, int x2, int y, Color color) {
        // Both ends are inclusive, and a row outside the canvas is skipped entirely.
        if (y < 0 || y >= 128) return; for (int x = Math.max(0, x1); x <= Math.min(127, x2); x++) c.setPixelColor(x, y, color);
    }
    private static void vLine(MapCanvas c, int x, int y1, int y2, Color color) {
        if (x < 0 || x >= 128) return; for (int y = Math.max(0, y1); y <= Math.min(127, y2); y++) c.setPixelColor(x, y, color);
    }

    /**
     * Returns the first max characters; null becomes an empty string.
     */
    private static String trim(String s, int max) { if (s == null) return ""; return s.length() <= max ? s : s.substring(0, Math.max(0, max)); }
    private static String shortName(String material) {
        // A single-word name keeps up to 10 characters in upper case. Multi-word names become
        // title case, so GOLD_INGOT gives "Gold Ingot". Words stop being added once 18 characters
        // are reached, and the title trim cuts the rest.
        String[] parts = material.split("_");
        if (parts.length == 1) return parts[0].substring(0, Math.min(10, parts[0].length())).toUpperCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        for (String p : parts) { if (p.isEmpty()) continue; if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1).toLowerCase(Locale.ROOT)); if (sb.length() >= 18) break; }
        return sb.toString();
    }
    /**
     * Null shows as "-"; 12345 cents shows as "123.45".
     */
    private static String money(Long cents) { if (cents == null) return "-"; return String.format(Locale.ROOT, "%.2f", cents / 100.0); }
    private static String shortMoney(long cents, boolean withDollar) {
        double v = cents / 100.0; String prefix = withDollar ? "$" : "";
        // Works in whole units, so 150000000 cents gives "$1.5m" and 250000 cents gives "$2.5k".
        if (Math.abs(v) >= 1_000_000) return prefix + String.format(Locale.ROOT, "%.1fm", v/1_000_000.0);
        if (Math.abs(v) >= 1_000) return prefix + String.format(Locale.ROOT, "%.1fk", v/1_000.0);
        return prefix + String.format(Locale.ROOT, "%.2f", v);
    }
}
