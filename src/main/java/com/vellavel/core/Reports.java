package com.vellavel.core;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Sends bug reports to VellaVel, together with version details and a
 * cleaned tail of the server log. Needs this server to be linked.
 */
public final class Reports {

    /** Newest log lines a report carries. */
    public static final int LINES = 200;
    /** One line longer than this is cut down to it. */
    private static final int MAX_LINE = 1000;
    /** Longest log text a report carries. */
    private static final int MAX_LOG = 96 * 1024;

    // Player chat lines are taken out of reports.
    private static final Pattern CHAT = Pattern.compile(
            "Async Chat Thread|\\]: (\\[Not Secure\\] )?<[^>\\s]{1,40}> ");
    // Drop what follows the command, keep who ran it and which command it was.
    private static final Pattern COMMAND = Pattern.compile(
            "(issued server command: /?\\S+).*");
    private static final Pattern IPV4 = Pattern.compile(
            "(?<![\\d.])(?:\\d{1,3}\\.){3}\\d{1,3}(?![\\d.])");
    /**
     * The first form has 4 to 7 colons, the second contains "::". Both allow a %zone suffix. Times
     * like 12:34:56 have only two colons and stay untouched.
     */
    private static final Pattern IPV6 = Pattern.compile(
            "(?<![\\w:])(?:[0-9a-fA-F]{0,4}:){4,7}[0-9a-fA-F]{0,4}(?:%\\w+)?(?![\\w:])"
            + "|(?<![\\w:])(?:[0-9a-fA-F]{1,4}(?::[0-9a-fA-F]{1,4})*)?::"
            + "(?:[0-9a-fA-F]{1,4}(?::[0-9a-fA-F]{1,4})*)?(?:%\\w+)?(?![\\w:])");

    private final JavaPlugin plugin;
    private final Api api;
    private final Link link;

    public Reports(JavaPlugin plugin, Api api, Link link) {
        this.plugin = plugin;
        this.api = api;
        this.link = link;
    }

    /**
     * File a report. Resolves to {number, thread} on success, {error: code} otherwise.
     *
     * @param details extra context for the report
     */
    public CompletableFuture<Map<String, Object>> send(String reporter, String text,
                                                       Map<String, Object> details) {
        if (!link.linked()) return CompletableFuture.completedFuture(Map.of("error", "not_linked"));

        // A null map becomes an empty object. The map must serialise to a JSON object.
        JsonObject detailsJson = details == null ? new JsonObject()
                : new Gson().toJsonTree(details).getAsJsonObject();

        // Versions of this plugin, the server and Java override what the caller passed.
        JsonObject versions = detailsJson.get("versions") instanceof JsonObject v ? v : new JsonObject();
        // Any versions object the caller passed is kept and extended, but these four keys always
        // take the live values.
        versions.addProperty("core", plugin.getPluginMeta().getVersion());
        versions.addProperty("paper", plugin.getServer().getVersion());
        versions.addProperty("minecraft", plugin.getServer().getMinecraftVersion());
        versions.addProperty("java", System.getProperty("java.version"));
        Plugin dungeons = Checkin.dungeons(plugin.getServer());
        // A caller-supplied adventure version wins over the installed plugin's.
        if (dungeons != null && !versions.has("adventure")) {
            versions.addProperty("adventure", dungeons.getPluginMeta().getVersion());
        }
        detailsJson.add("versions", versions);
        // Always the live count, replacing any "players" the caller passed.
        detailsJson.addProperty("players", plugin.getServer().getOnlinePlayers().size());

        JsonObject body = new JsonObject();
        body.addProperty("server", link.serverId());
        body.addProperty("secret", link.secret());
        body.addProperty("reporter", reporter);
        body.addProperty("text", text);
        body.add("details", detailsJson);

        // This is the server's current log under its working folder. A missing file yields an
        // empty log.
        Path logFile = plugin.getServer().getWorldContainer().toPath()
                .resolve("logs").resolve("latest.log");

        // The log is read off the main thread.
        return CompletableFuture.supplyAsync(() -> recentLog(logFile))
                .thenCompose(log -> {
                    // The log is added only after it has been read off the main thread.
                    body.addProperty("log", log);
                    return api.postSite("/api/server/report", body);
                })
                .handle((answer, error) -> {
                    Map<String, Object> result = new HashMap<>();
                    if (error != null) {
                        plugin.getLogger().warning("Couldn't send the bug report: "
                                + Blueprints.rootMessage(error));
                        result.put("error", "offline");
                    } else if (answer.status() == 200 && answer.json().get("number") instanceof JsonElement n) {
                        result.put("number", n.getAsLong());
                        result.put("thread", answer.json().has("thread")
                                && answer.json().get("thread").getAsBoolean());
                    } else {
                        String reason = answer.json().has("error")
                                ? answer.json().get("error").getAsString() : "failed";
                        // Only not_linked and too_many reach the caller. too_many is expected, so
                        // it is not logged.
                        if (!reason.equals("not_linked") && !reason.equals("too_many")) reason = "failed";
                        result.put("error", reason);
                        if (!reason.equals("too_many")) {
                            plugin.getLogger().warning("VellaVel didn't take the bug report: "
                                    + "HTTP " + answer.status() + " " + answer.json());
                        }
                    }
                    return result;
                });
    }

    /**
     * The newest {@link #LINES} log lines, sanitized. Empty when there is none.
     */
    static String recentLog(Path log) {
        if (!Files.isRegularFile(log)) return "";
        List<String> lines = new ArrayList<>();
        try (RandomAccessFile file = new RandomAccessFile(log.toFile(), "r")) {
            // Only the last 512 KB is read.
            long length = file.length();
            // At most 512 × 1024 = 524,288 bytes, so the int cast below can't overflow.
            long start = Math.max(0, length - 512 * 1024);
            byte[] tail = new byte[(int) (length - start)];
            file.seek(start);
            file.readFully(tail);
            String[] all = new String(tail, StandardCharsets.UTF_8).split("\r?\n");
            // When reading starts mid-file, the first line is probably cut, possibly
            // mid-character, so it is dropped. Then at most the last LINES lines are kept.
            for (int i = Math.max(start > 0 ? 1 : 0, all.length - LINES); i < all.length; i++) {
                lines.add(clean(all[i]));
            }
        } catch (IOException ignored) {
            return "";
        }
        String joined = String.join("\n", lines);
        // The cut is taken from the front, keeping the newest 98,304 characters. The first
        // remaining line may be partial.
        return joined.length() > MAX_LOG ? joined.substring(joined.length() - MAX_LOG) : joined;
    }

    /** Strip chat, command arguments and IP addresses from a log line, and cap its length. */
    static String clean(String line) {
        // Everything after "]: " goes, and the timestamp and thread prefix stay. Without that
        // marker only the placeholder is left.
        if (CHAT.matcher(line).find()) {
            int colon = line.indexOf("]: ");
            return (colon > 0 ? line.substring(0, colon + 3) : "") + "(chat taken out)";
        }
        Matcher command = COMMAND.matcher(line);
        if (command.find()) {
            // For example, "issued server command: /msg Bob hi" becomes "issued server command:
            // /msg (the rest taken out)". The note appears only when arguments followed.
            line = line.substring(0, command.start()) + command.group(1)
                    + (command.end() > command.end(1) ? " (the rest taken out)" : "");
        }
        line = IPV4.matcher(line).replaceAll("[ip]");
        line = IPV6.matcher(line).replaceAll("[ip]");
        // The cap applies after cleaning, so placeholders count toward the 1000 characters. The
        // ellipsis is added past the cap.
        return line.length() > MAX_LINE ? line.substring(0, MAX_LINE) + "…" : line;
    }
}
