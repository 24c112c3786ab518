// Stand-in for Paper's API (see README): only what the plug-in calls, with Paper's names.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player has open: the opened inventory above their own. */
public class InventoryView {
    private final Inventory top;
    private final HumanEntity player;

    public InventoryView(Inventory top, HumanEntity player) {
        this.top = top;
        this.player = player;
    }

    public Inventory getTopInventory() { return top; }
    public HumanEntity getPlayer() { return player; }
}
