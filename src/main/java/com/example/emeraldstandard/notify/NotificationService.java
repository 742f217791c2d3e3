/*
 * Sends chat messages to one player, to a set of players, or to every online operator. Each send
 * is gated by a global switch and by a per-event flag read under notifications.<key>. The
 * OnceEvery variants build a cooldown id and send only if acquire grants it, and acquire records
 * the next allowed time in a concurrent map. Operator messages are also written to the plugin log.
 */
package com.example.emeraldstandard.notify;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Centralized notification sender with per-notification toggles and optional cooldowns.
 * All messages are sent to players via chat; ops are DM-ed for operator events.
 */
public final class NotificationService {
    private final Plugin plugin;
    private final FileConfiguration cfg;
    /**
     * Read once at construction, whereas per-event flags and cooldowns are read from cfg on every
     * call and default to true.
     */
    private final boolean enabled; // global master switch

    // simple cooldown tracking for repeatable events
    private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();

    public NotificationService(Plugin plugin, FileConfiguration cfg) {
        this.plugin = plugin;
        this.cfg = cfg;
        this.enabled = cfg.getBoolean("notifications.enabled", true);
    }

    public boolean enabled() { return enabled; }

    public boolean isEventEnabled(String key) {
        if (!enabled) return false;
        return cfg.getBoolean("notifications." + key + ".enabled", true);
    }

    public int cooldownSeconds(String key, int def) {
        // Negative configured values become 0, which acquire treats as no limit.
        return Math.max(0, cfg.getInt("notifications." + key + ".cooldownSeconds", def));
    }

    public int loanDueSoonMinutes() {
        // Clamped to at least one minute, with 60 as the default.
        return Math.max(1, cfg.getInt("notifications.loanDueSoon.minutesAhead", 60));
    }

    public void player(UUID who, String key, String message) {
        // Players who are offline are silently skipped; nothing is queued for later.
        if (who == null || message == null || message.isBlank()) return;
        if (!isEventEnabled(key)) return;
        Player p = Bukkit.getPlayer(who);
        if (p != null && p.isOnline()) {
            p.sendMessage(message);
        }
    }

    public void players(Collection<UUID> who, String key, String message) {
        if (who == null) return;
        for (UUID u : who) player(u, key, message);
    }

    public void ops(String key, String message) {
        if (message == null || message.isBlank()) return;
        if (!isEventEnabled(key)) return;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.isOp()) p.sendMessage(message);
        }
        // Logged even when no operator is online, so operator events always leave a record.
        plugin.getLogger().info("[Notify/" + key + "] " + message);
    }

    /** Rate-limited player notification; scope should encode the identity of the alert. */
    public void playerOnceEvery(UUID who, String key, String scope, String message, int cooldownSeconds) {
        if (who == null) return;
        // The "P|" and "O|" prefixes keep player and operator cooldowns apart. A null scope shares
        // its id with an empty scope.
        final String id = "P|" + who + "|" + key + "|" + (scope == null ? "" : scope);
        if (acquire(id, cooldownSeconds)) {
            player(who, key, message);
        }
    }

    /** Rate-limited ops notification; scope encodes repeatable context. */
    public void opsOnceEvery(String key, String scope, String message, int cooldownSeconds) {
        final String id = "O|" + key + "|" + (scope == null ? "" : scope);
        if (acquire(id, cooldownSeconds)) {
            ops(key, message);
        }
    }

    private boolean acquire(String id, int cooldownSeconds) {
        // A cooldown of 0 or less always passes and records nothing. Otherwise a grant at time T
        // stores T+seconds*1000, and later calls are refused until that instant. The cooldown is
        // taken even if the send is then dropped because the event is disabled or the player is
        // offline.
        if (cooldownSeconds <= 0) return true;
        long now = System.currentTimeMillis();
        long until = cooldowns.getOrDefault(id, 0L);
        if (now < until) return false;
        cooldowns.put(id, now + cooldownSeconds * 1000L);
        return true;
    }
}
