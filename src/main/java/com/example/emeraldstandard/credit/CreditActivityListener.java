package com.example.emeraldstandard.credit;

import org.bukkit.event.Listener;

/** SKELETON (issue 5). */
public final class CreditActivityListener implements Listener {
    public CreditActivityListener(CreditService credit) { }
}
