// Stand-in for Paper's API (see README): only what the plug-in calls, with Paper's names.
package org.bukkit.inventory;

/** A player's own 36 slots; the first is the one in hand. */
public class PlayerInventory extends Inventory {
    public PlayerInventory(InventoryHolder holder) { super(holder, 36, null); }

    public ItemStack getItemInMainHand() { return getItem(0); }
}
