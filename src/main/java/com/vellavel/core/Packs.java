package com.vellavel.core;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds every resource pack a build on this server has used, saved in packs.yml.
 * When offering is on, the packs are offered to players on join and new ones
 * to everyone online.
 */
public final class Packs implements Listener {

    /** A pack to offer: the zip address plus the build it came from. */
    public record Pack(String sha1, String url, String build) {}

    private static final Component PROMPT =
            Component.text("A build on this server uses its own models, skins or gear.", NamedTextColor.WHITE);

    private final JavaPlugin plugin;
    private final File file;
    /**
     * Insertion order is kept, so the indexes from all() match those remove(int) expects until the
     * set changes.
     */
    private final Map<String, Pack> packs = new LinkedHashMap<>();
    private final boolean offering;

    public Packs(JavaPlugin plugin, boolean offering) {
        this.plugin = plugin;
        this.offering = offering;
        this.file = new File(plugin.getDataFolder(), "packs.yml");
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection saved = cfg.getConfigurationSection("packs");
        if (saved != null) {
            for (String sha1 : saved.getKeys(false)) {
                // An entry without a build name gets "?".
                packs.put(sha1, new Pack(sha1,
                        saved.getString(sha1 + ".url"), saved.getString(sha1 + ".build", "?")));
            }
        }
    }

    public boolean offering() { return offering; }

    public List<Pack> all() { return new ArrayList<>(packs.values()); }

    /** Remember a build's pack. Offers it to online players when offering is on. */
    public void use(Builds.Build build) {
        // Packs are keyed by sha1, so a pack shared by several builds is stored once, under the
        // first build's name.
        if (!build.hasPack() || packs.containsKey(build.packSha1())) return;
        Pack pack = new Pack(build.packSha1(), build.packUrl(), build.name());
        packs.put(pack.sha1(), pack);
        save();
        // Only the new pack goes to online players. The ones already offered are not sent again.
        if (offering) for (Player player : plugin.getServer().getOnlinePlayers()) offer(player, List.of(pack));
    }

    /** Forget the pack at {@code index} (same order as {@link #all()}) and take it off players. */
    public Pack remove(int index) {
        List<Pack> list = all();
        // An out-of-range index returns null and changes nothing.
        if (index < 0 || index >= list.size()) return null;
        Pack pack = list.get(index);
        packs.remove(pack.sha1());
        save();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Players lose the pack even when offering is off. The id matches the one used when it
            // was offered.
            player.removeResourcePacks(id(pack.sha1()));
        }
        return pack;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Joining players get every stored pack in one request.
        if (offering && !packs.isEmpty()) offer(event.getPlayer(), all());
    }

    /** Offer the packs as optional, without replacing the player's other packs. */
    private void offer(Player player, List<Pack> list) {
        List<ResourcePackInfo> infos = new ArrayList<>();
        for (Pack pack : list) {
            // The sha1 is passed as the pack hash so the client can check the download against it.
            infos.add(ResourcePackInfo.resourcePackInfo(id(pack.sha1()), URI.create(pack.url()), pack.sha1()));
        }
        player.sendResourcePacks(ResourcePackRequest.resourcePackRequest()
                .packs(infos)
                .prompt(PROMPT)
                .required(false)
                .replace(false)
                .build());
    }

    private void save() {
        // A fresh config rewrites the whole file, so removed packs drop out of it. On a failed
        // save the in-memory set is still changed.
        YamlConfiguration cfg = new YamlConfiguration();
        for (Pack pack : packs.values()) {
            cfg.set("packs." + pack.sha1() + ".url", pack.url());
            cfg.set("packs." + pack.sha1() + ".build", pack.build());
        }
        try {
            cfg.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Couldn't save packs.yml", e);
        }
    }

    /** Stable uuid per pack, derived from its sha1. */
    static UUID id(String sha1) {
        // A name-based UUID gives the same id for the same sha1 across restarts, so packs offered
        // in an earlier session can still be removed. The prefix keeps these ids apart from other
        // name-based UUIDs.
        return UUID.nameUUIDFromBytes(("vellavel-pack:" + sha1).getBytes(StandardCharsets.UTF_8));
    }
}
