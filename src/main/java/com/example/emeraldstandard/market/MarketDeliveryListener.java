package com.example.emeraldstandard.market;

import com.example.emeraldstandard.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Hands a joining player the items the market queued while they were away: fills of their bids and
 * the items of sell orders cancelled for them. What does not fit is dropped at their feet.
 */
public final class MarketDeliveryListener implements Listener {
    private final MarketService market;

    public MarketDeliveryListener(MarketService market) {
        this.market = market;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        List<String> arrived = new ArrayList<>();
        for (MarketService.Delivery d : market.claimDeliveries(p.getUniqueId())) {
            p.getInventory().addItem(new ItemStack(d.material(), d.qty())).values()
                    .forEach(rem -> p.getWorld().dropItemNaturally(p.getLocation(), rem));
            arrived.add(d.qty() + " " + d.material().name().toLowerCase(Locale.ROOT));
        }
        if (!arrived.isEmpty()) p.sendMessage(TextUtil.ok("Market deliveries arrived: " + String.join(", ", arrived) + "."));
    }
}
