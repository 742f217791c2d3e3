package com.example.emeraldstandard.store;

import com.example.emeraldstandard.chat.ChatPromptManager;
import com.example.emeraldstandard.economy.EconomyService;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/** SKELETON (issue 7). */
public final class StoreGui implements Listener {
    public StoreGui(StoreService store, EconomyService economy, ChatPromptManager prompts) { }

    public void open(Player player) { }
}
