/*
 * Polls the VellaVel API on an async Bukkit timer for builds sent to this server and downloads
 * them one at a time on a single daemon thread. The polling flag keeps at most one request
 * outstanding, and inFlight keeps a send listed again by a later poll from being queued twice.
 * After each download the build is added to builds, the site is told its status, and the arrived
 * callback and an in-game notice follow. Repeated identical errors are logged once.
 */
package com.vellavel.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Polls VellaVel for builds sent to this server and downloads them.
 * Runs off the main thread; players with the builds permission get a chat
 * line when a build arrives.
 */
public final class Receiver {

    /** Refuse pushed builds larger than this. */
    private static final long MAX_BUILD = 50L * 1024 * 1024;

    private final JavaPlugin plugin;
    private final Api api;
    private final Link link;
    private final Builds builds;
    private final Runnable arrived;

    private final ExecutorService downloads = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "VellaVel downloads");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Ids of queued or running sends; each is removed in a finally once receive ends, so a send
     * the site still lists can be queued again later.
     */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    /**
     * Set from the start of a request until its reply or error arrives, so a slow request is not
     * overlapped by the next timer tick.
     */
    private final AtomicBoolean polling = new AtomicBoolean();
    private volatile String lastError;
    private volatile long lastCheck;
    private BukkitTask task;

    public Receiver(JavaPlugin plugin, Api api, Link link, Builds builds, Runnable arrived) {
        this.plugin = plugin;
        this.api = api;
        this.link = link;
        this.builds = builds;
        this.arrived = arrived;
    }

    public void start(int intervalSeconds) {
        // Seconds become ticks at 20 per second with a floor of 2 seconds: 1 gives 40 ticks, 30
        // gives 600. The first poll runs after 40 ticks.
        long period = Math.max(2, intervalSeconds) * 20L;
        task = plugin.getServer().getScheduler()
                .runTaskTimerAsynchronously(plugin, this::poll, 40L, period);
    }

    public void stop() {
        if (task != null) task.cancel();
        // shutdownNow interrupts a running download; if that surfaces as an InterruptedException,
        // receive returns without deleting the file or marking the send.
        downloads.shutdownNow();
        try {
            downloads.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    public long lastCheck() { return lastCheck; }

    public String lastError() { return lastError; }

    /** One poll round: ask the site, start any fresh downloads. */
    public void poll() {
        // The flag is cleared in the reply callback, not here, so it stays set for the whole
        // request.
        if (!link.linked() || !polling.compareAndSet(false, true)) return;

        JsonObject args = new JsonObject();
        args.addProperty("p_server", link.serverId());
        args.addProperty("p_secret", link.secret());
        args.addProperty("p_version", plugin.getPluginMeta().getVersion());

        api.call("vf_pending_sends", args).whenComplete((reply, error) -> {
            polling.set(false);
            if (error != null) {
                // Unwraps a CompletionException so report compares and logs the underlying
                // message.
                report(error instanceof CompletionException && error.getCause() != null
                        ? error.getCause() : error);
                return;
            }
            lastCheck = System.currentTimeMillis();
            // Only the first success after an error logs recovery; clearing lastError also lets
            // the next failure be logged again.
            if (lastError != null) {
                lastError = null;
                plugin.getLogger().info("Reaching VellaVel again.");
            }

            // The site says the link is gone, so the local id and secret are deleted; linked then
            // returns false and later polls stop at the first check.
            if (!reply.get("linked").getAsBoolean()) {
                plugin.getLogger().warning("This server was unlinked on VellaVel (Your servers). "
                        + "Builds won't arrive until it's linked again with /vfcore link <code>.");
                try {
                    link.clear();
                } catch (IOException e) {
                    plugin.getLogger().log(Level.WARNING, "Couldn't forget the old link", e);
                }
                return;
            }

            for (JsonElement json : reply.getAsJsonArray("sends")) {
                JsonObject send = json.getAsJsonObject();
                String id = send.get("id").getAsString();
                if (inFlight.add(id)) downloads.execute(() -> {
                    try {
                        receive(send);
                    } finally {
                        inFlight.remove(id);
                    }
                });
            }
        });
    }

    private void receive(JsonObject send) {
        String id = send.get("id").getAsString();
        String name = send.get("project_name").getAsString();
        String sender = send.get("sender").getAsString();
        JsonArray size = send.getAsJsonArray("size");
        String url = send.get("url").isJsonNull() ? null : send.get("url").getAsString();
        String packUrl = send.get("pack_url").isJsonNull() ? null : send.get("pack_url").getAsString();
        String packSha1 = send.get("pack_sha1").isJsonNull() ? null : send.get("pack_sha1").getAsString();

        Path target;
        try {
            // An id that builds.file rejects is dropped without marking it on the site.
            target = builds.file(id);
        } catch (IllegalArgumentException e) {
            return; // not a valid build id
        }
        try {
            // Only accept a resource pack hosted by VellaVel.
            if (packUrl != null && !api.isVellaVelFile(packUrl)) {
                throw new IOException("its resource pack isn't a VellaVel file");
            }
            api.download(url, target, MAX_BUILD);
            // size holds three integers read in order; a missing entry throws after the download
            // and lands in the catch, which deletes the file and marks the send failed.
            builds.add(new Builds.Build(id, name, sender, size.get(0).getAsInt(), size.get(1).getAsInt(),
                    size.get(2).getAsInt(), System.currentTimeMillis(), packUrl, packSha1));
            mark(id, "received", null);
            arrived.run();
            plugin.getLogger().info("Received \"" + name + "\" from " + sender + ".");

            // Players are messaged on the main thread through runTask, since this code runs on the
            // download thread.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    if (player.hasPermission("vellavel.core.builds")) {
                        Messages.withButton(player, "New build from " + sender + ": \"" + name + "\".",
                                "[Open builds]", "/vfcore builds", "See the builds sent from VellaVel");
                    }
                }
            });
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                return;
            }
            plugin.getLogger().log(Level.WARNING, "Couldn't receive \"" + name + "\"", e);
            try {
                Files.deleteIfExists(target);
            } catch (IOException ignored) { /* leave the partial file */ }
            mark(id, "failed", "The server couldn't download it: " + e.getMessage());
        }
    }

    private void mark(String id, String status, String message) {
        JsonObject args = new JsonObject();
        args.addProperty("p_server", link.serverId());
        args.addProperty("p_secret", link.secret());
        args.addProperty("p_id", id);
        args.addProperty("p_status", status);
        args.addProperty("p_message", message);
        // A failed status update is only logged; the build stays added locally either way.
        api.call("vf_mark_send", args).exceptionally(error -> {
            plugin.getLogger().log(Level.WARNING, "Couldn't tell VellaVel about build " + id, error);
            return null;
        });
    }

    private void report(Throwable error) {
        // String.valueOf turns a null message into the text null so equals works, and the same
        // message twice in a row is logged once.
        String message = String.valueOf(error.getMessage());
        if (message.equals(lastError)) return;
        lastError = message;
        if (error instanceof Api.ForbiddenException) {
            plugin.getLogger().warning("VellaVel doesn't recognise this server any more. "
                    + "Link it again: /vfcore unlink, then /vfcore link <code>.");
        } else {
            plugin.getLogger().warning("Can't reach VellaVel to check for builds: " + message);
        }
    }
}
