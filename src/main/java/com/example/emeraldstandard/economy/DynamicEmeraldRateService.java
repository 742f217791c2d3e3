package com.example.emeraldstandard.economy;

import com.example.emeraldstandard.market.MarketService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * The dollars an emerald is worth, by the backing mode in economy.backing.*: FIXED, MARKET (the
 * emerald's market quote), HYBRID (a weighted mix of the two), FIAT (an amount of one currency) or
 * BASKET (a sum of currency amounts), both converted to the base currency with exchange rates
 * fetched off the main thread when externalData is enabled. The rate is worked out again every
 * refreshSeconds; a failure keeps the last good rate, or the fallback before the first.
 */
public final class DynamicEmeraldRateService {
    private final Plugin plugin;
    private final MarketService market;
    private final String mode;
    private final boolean useForBankConversion;
    private final long fixedCents;
    private final long marketFallbackCents;
    private final double marketWeightPercent;
    private final Map<String, Double> components = new LinkedHashMap<>();
    private final boolean externalEnabled;
    private final String endpoint;
    private final String baseCurrency;
    private final long refreshSeconds;
    private final long timeoutMillis;
    private volatile long rateCents;

    /** Reads the settings only: the market is not ready before start(). */
    public DynamicEmeraldRateService(Plugin plugin, MarketService market, FileConfiguration cfg, long fallbackCents) {
        this.plugin = plugin;
        this.market = market;
        String m = cfg.getString("economy.backing.mode", "FIXED").trim().toUpperCase(Locale.ROOT);
        this.mode = List.of("MARKET", "HYBRID", "FIAT", "BASKET").contains(m) ? m : "FIXED";
        this.useForBankConversion = cfg.getBoolean("economy.backing.useForBankConversion", true);
        this.fixedCents = Math.round(cfg.getDouble("economy.backing.fixedEmeraldPriceDollars", 25.0) * 100.0);
        this.marketFallbackCents = Math.round(cfg.getDouble("economy.backing.marketFallbackDollars", 25.0) * 100.0);
        this.marketWeightPercent = cfg.getDouble("economy.backing.hybrid.marketWeightPercent", 80.0);
        if (mode.equals("FIAT")) {
            components.put(cfg.getString("economy.backing.fiat.currency", "USD").toUpperCase(Locale.ROOT),
                    cfg.getDouble("economy.backing.fiat.amountPerEmerald", 25.0));
        }
        ConfigurationSection basket = cfg.getConfigurationSection("economy.backing.basket.components");
        if (mode.equals("BASKET") && basket != null) {
            for (String cur : basket.getKeys(false)) components.put(cur.toUpperCase(Locale.ROOT), basket.getDouble(cur, 0.0));
        }
        this.externalEnabled = cfg.getBoolean("economy.backing.externalData.enabled", false);
        this.endpoint = cfg.getString("economy.backing.externalData.endpoint", "");
        this.baseCurrency = cfg.getString("economy.backing.externalData.baseCurrency", "USD").toUpperCase(Locale.ROOT);
        this.refreshSeconds = cfg.getLong("economy.backing.externalData.refreshSeconds", 300);
        this.timeoutMillis = cfg.getLong("economy.backing.externalData.timeoutMillis", 5000);
        this.rateCents = fallbackCents;
    }

    public boolean useForBankConversion() { return useForBankConversion; }

    /** Works the rate out now and then every refreshSeconds (at least once a second). */
    public void start() {
        long ticks = Math.max(20L, refreshSeconds * 20L);
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::refresh, 0L, ticks);
    }

    /** Cents one emerald is worth now. */
    public long currentRateCents() { return rateCents; }

    /** The backing mode: FIXED, MARKET, HYBRID, FIAT or BASKET. */
    public String mode() { return mode; }

    /** Runs on the main thread, where the market may be read; currencies are converted off it. */
    private void refresh() {
        switch (mode) {
            case "MARKET" -> rateCents = marketCents();
            case "HYBRID" -> rateCents = Math.round(marketWeightPercent / 100.0 * marketCents()
                    + (1 - marketWeightPercent / 100.0) * fixedCents);
            case "FIAT", "BASKET" -> plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this::refreshCurrencies);
            default -> rateCents = fixedCents;
        }
    }

    /** The emerald's market quote: smoothed, then mark, then last trade; else the market fallback. */
    private long marketCents() {
        MarketService.Quote q = market.quote(Material.EMERALD);
        if (q == null) return marketFallbackCents;
        if (q.smoothedCents() != null) return q.smoothedCents();
        if (q.markCents() != null) return q.markCents();
        return q.lastTradeCents() != null ? q.lastTradeCents() : marketFallbackCents;
    }

    /** Sums the currency amounts in the base currency; only the base itself converts without rates. */
    private void refreshCurrencies() {
        try {
            Map<String, Double> perBase = externalEnabled ? fetchRates() : Map.of();
            double total = 0;
            for (Map.Entry<String, Double> c : components.entrySet()) {
                Double rate = c.getKey().equals(baseCurrency) ? Double.valueOf(1.0) : perBase.get(c.getKey());
                if (rate == null || rate <= 0) throw new IOException("no exchange rate for " + c.getKey());
                total += c.getValue() / rate;
            }
            rateCents = Math.round(total * 100.0);
        } catch (Exception e) {
            plugin.getLogger().warning("Emerald rate refresh failed, keeping " + rateCents + " cents: " + e);
        }
    }

    /** GET endpoint?base=XXX, answered as {"base":"XXX","rates":{"EUR":0.92,...}}: units of each currency per base unit. */
    private Map<String, Double> fetchRates() throws IOException, InterruptedException {
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(timeoutMillis)).build();
        HttpRequest req = HttpRequest.newBuilder(URI.create(endpoint + "?base=" + URLEncoder.encode(baseCurrency, StandardCharsets.UTF_8)))
                .timeout(Duration.ofMillis(timeoutMillis)).GET().build();
        HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() != 200) throw new IOException("HTTP " + res.statusCode() + " from " + endpoint);
        JsonObject rates = JsonParser.parseString(res.body()).getAsJsonObject().getAsJsonObject("rates");
        Map<String, Double> out = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : rates.entrySet()) out.put(e.getKey().toUpperCase(Locale.ROOT), e.getValue().getAsDouble());
        return out;
    }
}
