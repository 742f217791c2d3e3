// Stand-in for the Paper server API (stubs/): a plain replacement of the real server, not Paper itself.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {
    void sendMessage(String message);

    @Override
    void sendMessage(Component message);

    String getName();

    boolean isOp();

    boolean hasPermission(String node);
}
