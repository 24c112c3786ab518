// Stand-in for Paper's API (see README): only what the plug-in calls, with Paper's names.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
