// Stand-in for Paper's API (see README): only what the plug-in calls, with Paper's names.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String name);
}
