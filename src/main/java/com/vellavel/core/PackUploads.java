/*
 * Publishes a resource pack to the VellaVel site in up to two HTTP steps: a POST asks whether the
 * site already holds the pack, by sha1 and size, and only if not is the whole zip sent with a PUT.
 * Every outcome, network failure included, resolves the future to a map instead of completing it
 * exceptionally, so callers read either url and uploaded or a short error code.
 */
package com.vellavel.core;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Uploads VF Dungeons' resource pack to VellaVel; it needs this server to be linked.
 */
public final class PackUploads {

    private final JavaPlugin plugin;
    private final Api api;
    private final Link link;

    public PackUploads(JavaPlugin plugin, Api api, Link link) {
        this.plugin = plugin;
        this.api = api;
        this.link = link;
    }

    /**
     * Ask if VellaVel already has these bytes and upload them only if not.
     * Resolves to {url, uploaded: boolean} or {error: code}.
     */
    public CompletableFuture<Map<String, Object>> publish(String sha1, byte[] pack) {
        if (!link.linked()) {
            return CompletableFuture.completedFuture(Map.of("error", "not_linked"));
        }
        // The sha1 must be exactly 40 lowercase hex characters, so uppercase hex is rejected; a
        // null or empty pack also fails before any request is made.
        if (sha1 == null || !sha1.matches("[0-9a-f]{40}") || pack == null || pack.length == 0) {
            return CompletableFuture.completedFuture(Map.of("error", "failed"));
        }

        JsonObject ask = new JsonObject();
        ask.addProperty("server", link.serverId());
        ask.addProperty("secret", link.secret());
        ask.addProperty("sha1", sha1);
        ask.addProperty("size", pack.length);

        return api.postSite("/api/server/pack", ask)
                .thenCompose(answer -> {
                    // A 200 answer with have true means the site already stores these bytes, so
                    // its url is returned with uploaded false and no PUT happens.
                    if (answer.status() == 200 && answer.json().has("url")
                            && answer.json().has("have") && answer.json().get("have").getAsBoolean()) {
                        return CompletableFuture.completedFuture(ok(answer.json().get("url").getAsString(), false));
                    }
                    if (answer.status() != 200) {
                        return CompletableFuture.completedFuture(refused(answer));
                    }
                    // Credentials travel in headers because the body is the raw zip; sha1 goes
                    // into the path as given, having already passed the hex check.
                    return api.putSite("/api/server/pack/" + sha1, pack, "application/zip",
                                    Map.of(
                                            "X-Vellavel-Server", link.serverId(),
                                            "X-Vellavel-Secret", link.secret()
                                    ))
                            .thenApply(upload -> {
                                if (upload.status() == 200 && upload.json().has("url")) {
                                    return ok(upload.json().get("url").getAsString(), true);
                                }
                                return refused(upload);
                            });
                })
                .handle((result, error) -> {
                    // An exception from either request ends up here and becomes error offline,
                    // while a refused answer already carries its own code and passes through.
                    if (error != null) {
                        plugin.getLogger().warning("Couldn't upload VF Dungeons' pack: "
                                + Blueprints.rootMessage(error));
                        return Map.<String, Object>of("error", "offline");
                    }
                    return result;
                });
    }

    private static Map<String, Object> ok(String url, boolean uploaded) {
        Map<String, Object> result = new HashMap<>();
        result.put("url", url);
        result.put("uploaded", uploaded);
        return result;
    }

    private Map<String, Object> refused(Api.Answer answer) {
        // Only not_linked, too_many and too_big reach the caller; any other code, or none, is
        // logged with the raw answer and reported as failed.
        String reason = answer.json().has("error") ? answer.json().get("error").getAsString() : "failed";
        if (!reason.equals("not_linked") && !reason.equals("too_many") && !reason.equals("too_big")) {
            plugin.getLogger().warning("VellaVel didn't take VF Dungeons' pack: "
                    + "HTTP " + answer.status() + " " + answer.json());
            reason = "failed";
        }
        return Map.of("error", reason);
    }
}
