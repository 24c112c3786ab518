// Stand-in for Paper's API (see README): only what the plug-in calls, with Paper's names.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
