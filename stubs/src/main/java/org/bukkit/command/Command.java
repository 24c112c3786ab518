// Stand-in for Paper's API (see README): only what the plug-in calls, with Paper's names.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }
}
