package com.example.emeraldstandard.credit;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** Counts a day on which a player joins as an active day (the credit maturity bonus). */
public final class CreditActivityListener implements Listener {
    private final CreditService credit;

    public CreditActivityListener(CreditService credit) {
        this.credit = credit;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        credit.recordActivity(e.getPlayer().getUniqueId());
    }
}
