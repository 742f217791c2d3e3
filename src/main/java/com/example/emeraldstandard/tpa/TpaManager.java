package com.example.emeraldstandard.tpa;

import com.example.emeraldstandard.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Pending teleport requests, by target and then requester in the order they came. A request ends
 * when it is taken or replaced, or when its timeout task runs.
 */
public final class TpaManager {
    private final Plugin plugin;
    private final long timeoutSeconds;
    private final Map<UUID, Map<UUID, Object>> pending = new HashMap<>();

    public TpaManager(Plugin plugin, long timeoutSeconds) {
        this.plugin = plugin;
        this.timeoutSeconds = timeoutSeconds;
    }

    public long timeoutSeconds() { return timeoutSeconds; }

    /** Records a request from one player to another, replacing an earlier one between them. */
    public void request(Player from, Player to) {
        Map<UUID, Object> mine = pending.computeIfAbsent(to.getUniqueId(), k -> new LinkedHashMap<>());
        // A fresh token per request, so the timeout of a replaced request leaves the new one alone.
        Object token = new Object();
        mine.remove(from.getUniqueId());
        mine.put(from.getUniqueId(), token);
        String toName = to.getName();
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!mine.remove(from.getUniqueId(), token)) return;
            Player p = Bukkit.getPlayer(from.getUniqueId());
            if (p != null) p.sendMessage(TextUtil.info("Your teleport request to " + toName + " expired."));
        }, timeoutSeconds * 20L);
    }

    /**
     * Removes and returns the newest pending requester of the target who is online, or the one of
     * that name; null when there is none.
     */
    public Player take(Player target, String fromName) {
        Map<UUID, Object> mine = pending.getOrDefault(target.getUniqueId(), Map.of());
        List<UUID> ids = new ArrayList<>(mine.keySet());
        Collections.reverse(ids);
        for (UUID id : ids) {
            Player p = Bukkit.getPlayer(id);
            if (p != null && (fromName == null || p.getName().equalsIgnoreCase(fromName))) {
                mine.remove(id);
                return p;
            }
        }
        return null;
    }

    /** Names of the online players with a request pending to the target. */
    public List<String> requesterNames(UUID target) {
        return pending.getOrDefault(target, Map.of()).keySet().stream()
                .map(Bukkit::getPlayer).filter(p -> p != null).map(Player::getName).toList();
    }
}
