// Stand-in for Paper's API (see README): only what the plug-in calls, with Paper's names.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** An online player; what reaches them is printed on the console behind their name. */
public class Player implements HumanEntity, InventoryHolder {
    private static final BlockFace[] FACING = {BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST};

    private final Server server;
    private final String name;
    private final boolean op;
    private final World world;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private volatile InventoryView open;
    private float yaw = 180;

    public Player(Server server, String name, boolean op, World world) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.world = world;
    }

    @Override public String getName() { return name; }
    /**
     * Always the offline-mode UUID derived from the name; a server in online mode gives the
     * account's UUID instead.
     */
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    public boolean isOnline() { return server.getOnlinePlayers().contains(this); }
    public World getWorld() { return world; }
    @Override public PlayerInventory getInventory() { return inventory; }

    /** Op players have every permission, the others those whose plugin.yml default is true. */
    @Override
    public boolean hasPermission(String permission) {
        // Here a non-op player lacks a permission whose default is not op, which Bukkit grants to
        // them.
        return op || "true".equals(server.permissionDefault(permission));
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public void sendResourcePacks(ResourcePackRequest request) {
        for (ResourcePackInfo pack : request.packs()) {
            server.print("[" + name + "] offered resource pack " + pack.uri() + " (sha1 " + pack.hash() + ", "
                    + (request.required() ? "required" : "optional") + ")");
        }
    }

    @Override
    public void removeResourcePacks(UUID id, UUID... others) {
        server.print("[" + name + "] resource pack " + id + " removed");
        for (UUID other : others) server.print("[" + name + "] resource pack " + other + " removed");
    }

    /** Yaw as in Minecraft: 0 faces south, 90 west, 180 north, 270 east. */
    public void setRotation(float yaw, float pitch) { this.yaw = yaw; }

    public BlockFace getFacing() { return FACING[Math.floorMod(Math.round(yaw / 90f), 4)]; }

    /**
     * This stub fires no inventory events and just replaces any open view; Paper closes the
     * previous menu and fires InventoryOpenEvent.
     */
    public InventoryView openInventory(Inventory inventory) {
        open = new InventoryView(inventory, this);
        List<String> items = new ArrayList<>();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) items.add(slot + ": " + describe(inventory.getItem(slot)));
        }
        server.print("[" + name + "] opens \"" + PlainTextComponentSerializer.plainText().serialize(inventory.title())
                + "\" (" + inventory.getSize() + " slots) " + items);
        return open;
    }

    /** What the player has open, null when only their own inventory. */
    public InventoryView getOpenInventory() { return open; }

    /**
     * No InventoryCloseEvent is fired here, unlike Paper.
     */
    public void closeInventory() {
        if (open != null) server.print("[" + name + "] closes the menu");
        open = null;
    }

    /** An item as the stand-in prints it: its name, then its lore. */
    public static String describe(ItemStack item) {
        StringBuilder out = new StringBuilder(item.getType().name().toLowerCase());
        if (item.getItemMeta() != null && item.getItemMeta().displayName() != null) {
            out.append(" \"").append(PlainTextComponentSerializer.plainText().serialize(item.getItemMeta().displayName())).append('"');
        }
        if (item.getItemMeta() != null && item.getItemMeta().lore() != null) {
            for (Component line : item.getItemMeta().lore()) {
                out.append(" / ").append(PlainTextComponentSerializer.plainText().serialize(line));
            }
        }
        return out.toString();
    }
}
