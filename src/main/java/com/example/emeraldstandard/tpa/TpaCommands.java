/*
 * Handles /tpa, /tpaccept and /tpdeny in one executor, choosing the branch by the command's
 * registered name. /tpa records a request through TpaManager and tells both players. The other two
 * commands look up a pending request with take, by requester name when one is given. Then accept
 * teleports the requester to the accepting player, while deny only sends messages. Tab completion
 * offers online player names for /tpa and pending requester names otherwise.
 */
package com.example.emeraldstandard.tpa;

import com.example.emeraldstandard.util.TextUtil;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** /tpa &lt;player&gt;, /tpaccept [player] and /tpdeny [player]. */
public final class TpaCommands implements CommandExecutor, TabCompleter {
    private final TpaManager tpa;

    public TpaCommands(TpaManager tpa) {
        this.tpa = tpa;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Players only.");
            return true;
        }
        // The registered name, not the typed label, so aliases reach the right branch.
        String cmd = command.getName().toLowerCase(Locale.ROOT);
        if (cmd.equals("tpa")) {
            // getPlayerExact needs the full, exact name of an online player.
            Player to = args.length < 1 ? null : Bukkit.getPlayerExact(args[0]);
            if (args.length < 1) {
                p.sendMessage(TextUtil.warn("Usage: /tpa <player>"));
            } else if (to == null) {
                p.sendMessage(TextUtil.warn(args[0] + " is not online."));
            } else if (to.equals(p)) {
                p.sendMessage(TextUtil.warn("You cannot send a request to yourself."));
            } else {
                // The request is recorded before either player is told about it.
                tpa.request(p, to);
                p.sendMessage(TextUtil.ok("Teleport request sent to " + to.getName() + "."));
                to.sendMessage(TextUtil.info(p.getName() + " asks to teleport to you: /tpaccept " + p.getName()
                        + " or /tpdeny " + p.getName() + " (expires in " + tpa.timeoutSeconds() + "s)."));
            }
            return true;
        }
        // Any command other than /tpa reaches here; take returns the requester, or null when no
        // request matches.
        Player from = tpa.take(p, args.length > 0 ? args[0] : null);
        if (from == null) {
            p.sendMessage(TextUtil.warn(args.length > 0 ? "No pending teleport request from " + args[0] + "." : "No pending teleport request."));
            return true;
        }
        if (cmd.equals("tpaccept")) {
            // The requester moves to where the accepting player stands now, not where they stood
            // when the request was made.
            from.teleport(p.getLocation());
            p.sendMessage(TextUtil.ok("Accepted " + from.getName() + "'s teleport request."));
            from.sendMessage(TextUtil.ok(p.getName() + " accepted your teleport request."));
        } else {
            p.sendMessage(TextUtil.ok("Denied " + from.getName() + "'s teleport request."));
            from.sendMessage(TextUtil.warn(p.getName() + " denied your teleport request."));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument is completed, and only for players.
        if (args.length != 1 || !(sender instanceof Player p)) return List.of();
        if (command.getName().equalsIgnoreCase("tpa")) return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
        // These are names of players with requests pending to this player, matching what /tpaccept
        // and /tpdeny accept.
        return tpa.requesterNames(p.getUniqueId());
    }
}
