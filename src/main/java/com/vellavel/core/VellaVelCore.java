/*
 * Builds the plugin's services in onEnable from config.yml, wires them into listeners, the vfcore
 * command and background tasks, and stops those tasks in onDisable. Shared objects such as the Api
 * client and the link state are created once and handed to each service that needs them. report
 * and pack give other code a way to reach the Reports and PackUploads services. Both answer with
 * an error map until onEnable has set those fields.
 */
package com.vellavel.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point: wires up the account link, builds, placing, packs,
 * the builds menu, the /vfcore command, check-ins, reports and update checks.
 */
public final class VellaVelCore extends JavaPlugin {
    private Receiver receiver;
    private Updates updates;
    private Checkin checkin;
    private Reports reports;
    private PackUploads packUploads;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, before any of the getConfig
        // reads below.
        saveDefaultConfig();

        Api api = new Api(getConfig().getString("vellavel.url", ""),
                getConfig().getString("vellavel.key", ""),
                getConfig().getString("vellavel.site", "https://blockhub.example"));
        Link link = new Link(getDataFolder());
        Builds builds = new Builds(getDataFolder());
        Placer placer = new Placer(this);
        Packs packs = new Packs(this, getConfig().getBoolean("offer-packs", true));
        // Blueprints needs builds, placer and packs, and the menu needs blueprints, so
        // construction follows that order.
        Blueprints blueprints = new Blueprints(this, builds, placer, packs);
        BuildsMenu menu = new BuildsMenu(this, builds, blueprints);

        updates = new Updates(this, api);
        checkin = new Checkin(this, api, link);
        reports = new Reports(this, api, link);
        packUploads = new PackUploads(this, api, link);
        // checkin::received is passed as a callback, which lets the receiver call into the
        // check-in service without holding a reference to it.
        receiver = new Receiver(this, api, link, builds, checkin::received);

        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(blueprints, this);
        pm.registerEvents(menu, this);
        pm.registerEvents(packs, this);

        PluginCommand cmd = getCommand("vfcore");
        // getCommand returns null when plugin.yml declares no vfcore command, and the plugin then
        // runs without it. A single CoreCommand serves as both executor and tab completer.
        if (cmd != null) {
            CoreCommand c = new CoreCommand(this, api, link, builds, receiver,
                    placer, packs, menu, updates, checkin);
            cmd.setExecutor(c);
            cmd.setTabCompleter(c);
        }

        receiver.start(getConfig().getInt("poll-seconds", 5));
        checkin.start();
        // Updates registers its own join listener inside start, so with check-updates off there is
        // neither the timer nor the join notice.
        if (getConfig().getBoolean("check-updates", true)) updates.start();

        if (link.linked()) {
            getLogger().info("Linked to VellaVel as \"" + link.name() + "\" (" + link.owner()
                    + "); placing with " + placer.engine() + "."
                    + (checkin.on() ? " Sharing usage stats (share-stats in config.yml)." : ""));
        } else {
            getLogger().info("Not linked yet. On VellaVel (blockhub.example): account menu, " +
                    "Your servers, Get a link code; then run /vfcore link <code> here.");
        }
    }

    @Override
    public void onDisable() {
        // The null checks cover a disable that follows an onEnable which failed before these
        // fields were set.
        if (receiver != null) receiver.stop();
        if (updates != null) updates.stop();
        if (checkin != null) checkin.stop();
    }

    /**
     * Sends a report (kind, subject, details) through Reports. Resolves to
     * {"error": "not_linked"} while the plugin isn't enabled yet.
     */
    public CompletableFuture<Map<String, Object>> report(String kind, String subject, Map<String, Object> details) {
        // reports is only set in onEnable, so calls made before enabling get an error map instead
        // of an exception.
        if (reports == null) return CompletableFuture.completedFuture(Map.of("error", "not_linked"));
        return reports.send(kind, subject, details);
    }

    /**
     * Uploads a server resource pack (zip bytes) through PackUploads. Resolves
     * to {"error": "not_linked"} while the plugin isn't enabled yet.
     */
    public CompletableFuture<Map<String, Object>> pack(String title, byte[] zipBytes) {
        if (packUploads == null) return CompletableFuture.completedFuture(Map.of("error", "not_linked"));
        // A null zip gives a null hash, and both are passed to publish unchanged.
        try {
            // publish takes the zip's SHA-1 as lowercase hex; the title isn't sent.
            return packUploads.publish(zipBytes == null ? null
                    : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zipBytes)), zipBytes);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-1, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
