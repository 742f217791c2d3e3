package com.example.emeraldstandard.chat;

import com.example.emeraldstandard.util.TextUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Takes a player's next chat line as the answer to a screen's question. The line goes to no other
 * player, and the answer runs on the main thread because it usually reopens a screen.
 */
public final class ChatPromptManager implements Listener {
    private record Prompt(Consumer<String> onInput, Runnable onCancel) { }

    private final Plugin plugin;
    private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();

    public ChatPromptManager(Plugin plugin) {
        this.plugin = plugin;
    }

    public void begin(Player player, String prompt, Consumer<String> onInput, Runnable onCancel) {
        prompts.put(player.getUniqueId(), new Prompt(onInput, onCancel));
        // Closed on the next tick, since begin is called from inside a click on the screen.
        plugin.getServer().getScheduler().runTask(plugin, player::closeInventory);
        player.sendMessage(TextUtil.info(prompt + " (type 'cancel' to cancel)"));
    }

    public void end(Player player) {
        prompts.remove(player.getUniqueId());
    }

    public void cancel(Player player) {
        Prompt p = prompts.remove(player.getUniqueId());
        if (p != null && p.onCancel() != null) p.onCancel().run();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        Prompt prompt = prompts.get(player.getUniqueId());
        if (prompt == null) return;
        event.setCancelled(true);
        String input = event.getMessage();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The prompt may have been ended or replaced while the line was on its way.
            if (prompts.get(player.getUniqueId()) != prompt) return;
            if (input.trim().equalsIgnoreCase("cancel")) {
                cancel(player);
                return;
            }
            try {
                prompt.onInput().accept(input);
            } catch (RuntimeException e) {
                // A typo must not leave the player stuck in the prompt: it ends, and the screen
                // it came from opens again.
                prompts.remove(player.getUniqueId(), prompt);
                player.sendMessage(TextUtil.warn("Invalid input: " + input.trim()));
                if (prompt.onCancel() != null) prompt.onCancel().run();
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        prompts.remove(event.getPlayer().getUniqueId());
    }
}
