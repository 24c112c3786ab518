/*
 * Turns a received build into a paper item that carries its id, and places that build when a
 * player right-clicks a block with the item. item() writes the id into the item's persistent data
 * under this plug-in's "build" key, and onInteract reads it back, looks the build up in Builds and
 * hands its file to Placer. The place step finishes on whatever thread ended the future, so the
 * reply and packs.use are moved back onto the server's main thread through the scheduler.
 */
package com.vellavel.core;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Blueprints: paper items that carry a build's id. Right-clicking a block with one places that
 * build there, turned the way the player faces.
 */
public final class Blueprints implements Listener {

    private final JavaPlugin plugin;
    private final Builds builds;
    private final Placer placer;
    private final Packs packs;
    private final NamespacedKey key;

    public Blueprints(JavaPlugin plugin, Builds builds, Placer placer, Packs packs) {
        this.plugin = plugin;
        this.builds = builds;
        this.placer = placer;
        this.packs = packs;
        // item() writes the id under this key and onInteract reads it under the same key, so paper
        // without it is ignored.
        this.key = new NamespacedKey(plugin, "build");
    }

    /** The build's blueprint item: its name, then size, sender and pack below. */
    public ItemStack item(Builds.Build build) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(build.name(), NamedTextColor.AQUA));
        meta.lore(List.of(
                Component.text(build.size() + ", from " + build.sender(), NamedTextColor.GRAY),
                Component.text(build.hasPack() ? "With a resource pack" : "No resource pack", NamedTextColor.GRAY)));
        meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, build.id());
        item.setItemMeta(meta);
        return item;
    }

    public void give(Player player, Builds.Build build) {
        player.getInventory().addItem(item(build));
        Messages.info(player, "Blueprint for \"" + build.name() + "\": hold it and right-click a block to place "
                + "the build there, facing the way you look.");
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        ItemStack item = event.getItem();
        // Only a right-click on a block with an item that has meta goes on; other clicks keep
        // their normal effect.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null
                || item == null || item.getItemMeta() == null) return;
        String id = item.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
        if (id == null) return;
        // The click only places the build.
        event.setCancelled(true);
        Player player = event.getPlayer();
        // A linear scan of a copy of the list; it finds nothing when no received build has this id
        // any more.
        Builds.Build build = builds.all().stream().filter(b -> b.id().equals(id)).findFirst().orElse(null);
        if (build == null) {
            Messages.error(player, "This blueprint's build is no longer on this server.");
            return;
        }
        // The neighbour on the clicked face, so clicking the top of a block at y 63 puts the base
        // at y 64 instead of replacing the clicked block.
        Block at = event.getClickedBlock().getRelative(event.getBlockFace());
        // Placer turns clockwise seen from above, so facing east gives 1 turn, south 2 and west 3;
        // north and anything else give 0.
        int quarterTurns = switch (player.getFacing()) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
        Messages.info(player, "Placing \"" + build.name() + "\"...");
        placer.place(builds.file(build.id()), at.getWorld(), at.getX(), at.getY(), at.getZ(), quarterTurns, player)
                .whenComplete((ignored, error) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (error != null) {
                        Messages.error(player, "Couldn't place it: " + rootMessage(error));
                        return;
                    }
                    Messages.success(player, "Placed \"" + build.name() + "\".");
                    packs.use(build);
                }));
    }

    /**
     * The innermost cause's message (under CompletionException, ExecutionException and any other
     * wrapper), or its class's simple name where it has none.
     */
    public static String rootMessage(Throwable error) {
        Throwable cause = error;
        while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
    }
}
