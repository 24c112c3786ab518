// Stand-in for Paper's API (see README): only what the plug-in calls, with Paper's names.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
