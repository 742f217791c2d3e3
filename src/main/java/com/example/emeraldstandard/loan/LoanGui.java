package com.example.emeraldstandard.loan;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.treasury.TreasuryService;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/** SKELETON (issue 8). */
public final class LoanGui implements Listener {
    public LoanGui(Plugin plugin, LoanService loans, TreasuryService treasury, ChatPromptManager prompts) { }

    public void open(Player player) { }
}
