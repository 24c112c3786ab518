/*
 * Polls the site's release list on a timer, keeps the newest core version and its notes, logs each
 * newer release once, and shows admins a clickable notice when they join. start registers the join
 * listener and schedules check off the main thread. check stores newest and notes in volatile
 * fields that onJoin later reads on the main thread. available compares newest against the running
 * plugin version through newer and parts, so callers get null unless the site's release is
 * strictly newer. stop cancels the timer only if start has run.
 */
package com.vellavel.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Checks the site for a newer vfcore release, logs it once per version, and
 * tells admins about it when they join. Download/install stays manual.
 */
public final class Updates implements Listener {
    public static final String HOW = "https://blockhub.example/docs/server-owners/install-and-licence/#update";
    /**
     * 6 h × 60 min × 60 s × 20 ticks per second gives 432000 ticks between checks.
     */
    private static final long EVERY = 6L * 60 * 60 * 20;   // re-check every 6 h

    private final JavaPlugin plugin;
    private final Api api;
    /**
     * Written by the async check and read on the main thread during joins; stays null until the
     * first successful check.
     */
    private volatile String newest;
    private volatile List<String> notes = List.of();
    /**
     * Remembers the last version logged, so repeated checks that find the same release do not log
     * it again.
     */
    private String told;
    private BukkitTask task;

    public Updates(JavaPlugin plugin, Api api) { this.plugin = plugin; this.api = api; }

    public void start() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // The first check runs after 400 ticks (20 s), then every EVERY ticks. It runs
        // asynchronously because it waits on the network.
        task = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this::check, 400L, EVERY);
    }

    public void stop() { if (task != null) task.cancel(); }

    /** The newer version we know about, or null when we're up to date. */
    public String available() {
        String n = newest;
        // Comparing against the running version means a server already on or past the site's
        // release gets null. For example, newest 1.4 while running 1.5 returns null.
        return (n != null && newer(n, current())) ? n : null;
    }

    private String current() { return plugin.getPluginMeta().getVersion(); }

    private void check() {
        // Any failure ends in exceptionally returning null, so it is dropped and the next timer
        // run acts as the retry. This covers the request and parsing, where a missing "version"
        // throws on getAsString.
        api.getSite("/api/releases").thenAccept(json -> {
            JsonElement core = json.get("core");
            // A missing, non-array or empty "core" list leaves the previous newest and notes
            // unchanged.
            if (core == null || !core.isJsonArray() || core.getAsJsonArray().isEmpty()) return;
            // Only the first entry is read, so the newest release must be listed first.
            JsonObject release = core.getAsJsonArray().get(0).getAsJsonObject();
            newest = release.get("version").getAsString();
            var releaseNotes = new ArrayList<String>();
            if (release.get("notes") instanceof JsonArray list)
                list.forEach(note -> releaseNotes.add(note.getAsString()));
            notes = releaseNotes;
            // Uses available() rather than newest, so nothing is logged when the release is not
            // newer than this server.
            String version = available();
            if (version != null && !version.equals(told)) {            // log once per new version
                told = version;
                plugin.getLogger().info("VellaVel Core " + version + " is out (this server runs " + current()
                        + "). Download it from Your servers on blockhub.example: " + HOW);
            }
        }).exceptionally(t -> null);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        var p = e.getPlayer();
        // Early exit before scheduling. The version is checked again after the delay because a
        // check may have changed newest in between.
        if (available() == null || !p.hasPermission("vellavel.core.admin")) return;
        // Sent 60 ticks (3 s) after the join; isOnline skips players who left during that delay.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            String version = available();
            if (version != null && p.isOnline())
                tell(p, "VellaVel Core " + version + " is out (this server runs " + current() + ").", version, notes);
        }, 60L);
    }

    /**
     * "<message>  [How to update]" with a hover listing up to six release
     * notes and a one-click link to the update instructions.
     */
    public static void tell(Player p, String message, String version,
                            List<String> notes) {
        Component hover = Component.text("What's new in " + version + ":", NamedTextColor.AQUA);
        // Shows at most six notes; an empty list gives just the header and the click line.
        for (String n : notes.subList(0, Math.min(6, notes.size())))
            hover = hover.append(Component.newline()).append(Component.text("- " + n, NamedTextColor.GRAY));
        hover = hover.append(Component.newline())
                .append(Component.text("Click: how to update", NamedTextColor.YELLOW));

        p.sendMessage(Component.text("VellaVel ", NamedTextColor.AQUA)
                .append(Component.text("» ", NamedTextColor.DARK_GRAY))
                .append(Component.text(message + " ", NamedTextColor.GRAY))
                .append(Component.text("[How to update]", NamedTextColor.AQUA)
                        .clickEvent(ClickEvent.openUrl(HOW))
                        .hoverEvent(HoverEvent.showText(hover))));
    }

    /** Is a newer than b? Loose dotted-number compare (anything after the first '-' is ignored). */
    public static boolean newer(String a, String b) {
        // Missing trailing parts count as 0, so 1.2 against 1.2.0 is equal and returns false. 1.10
        // against 1.9 returns true at the second part, since 10 > 9.
        int[] pa = parts(a), pb = parts(b);
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? pa[i] : 0, y = i < pb.length ? pb[i] : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static int[] parts(String v) {
        // Keeps only the text before the first '-' and splits it on dots, so "2.1-beta" gives [2,
        // 1]. A part that is not a number, such as "x" in "2.x", becomes 0.
        String[] p = v.split("-", 2)[0].split("\\.");
        int[] out = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            try { out[i] = Integer.parseInt(p[i].trim()); } catch (NumberFormatException e) { out[i] = 0; }
        }
        return out;
    }
}
