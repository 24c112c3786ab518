/*
 * Shows the received builds in a chest inventory and gives a blueprint for the one clicked. open()
 * takes a copy of Builds.all(), keeps at most six rows of it in a Menu holder, and fills one
 * blueprint per slot. onClick recognises its menus by that holder, cancels every click in them,
 * and maps the raw slot straight to the index in the holder's list.
 */
package com.vellavel.core;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.java.JavaPlugin;

/** A chest menu of the received builds; clicking one gives its blueprint. */
public final class BuildsMenu implements Listener {

    private static final int MAX_SLOTS = 54;

    /** One open menu, with the builds it shows, so a build arriving meanwhile shifts nothing. */
    private static final class Menu implements InventoryHolder {
        private final List<Builds.Build> shown;
        private Inventory inventory;

        private Menu(List<Builds.Build> shown) { this.shown = shown; }

        @Override
        public Inventory getInventory() { return inventory; }
    }

    private final JavaPlugin plugin;
    private final Builds builds;
    private final Blueprints blueprints;

    public BuildsMenu(JavaPlugin plugin, Builds builds, Blueprints blueprints) {
        this.plugin = plugin;
        this.builds = builds;
        this.blueprints = blueprints;
    }

    public void open(Player player) {
        List<Builds.Build> all = builds.all();
        // Builds past the 54th are left out of the menu.
        Menu menu = new Menu(all.subList(0, Math.min(all.size(), MAX_SLOTS)));
        // Rounds up to whole rows: 10 builds give (10+8)/9 = 2 rows, 54 give 6, and 0 still gives
        // 1 empty row.
        int rows = Math.max(1, (menu.shown.size() + 8) / 9);
        // The Menu passed as holder is what onClick checks for.
        menu.inventory = plugin.getServer().createInventory(menu, rows * 9,
                Component.text("Builds from VellaVel: click for a blueprint"));
        for (int i = 0; i < menu.shown.size(); i++) menu.inventory.setItem(i, blueprints.item(menu.shown.get(i)));
        player.openInventory(menu.inventory);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu menu)) return;
        // No click moves an item out of or into the menu.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots number the menu first and then the player's own inventory, so anything at or
        // past the shown count is an empty menu slot or the player's items.
        if (slot < 0 || slot >= menu.shown.size() || !(event.getWhoClicked() instanceof Player player)) return;
        player.closeInventory();
        blueprints.give(player, menu.shown.get(slot));
    }
}
