// Stand-in for Paper's API (see README): only what the plug-in calls, with Paper's names.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
