// Stands in for VellaVel's servers (see README): not VellaVel. A small in-memory HTTP server with
// the API's RPC functions and the site's endpoints the plug-in calls; its console is the site
// user's side (link codes, sending builds, publishing releases). It prints each call it gets.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Site {
    private static final long TEN_MINUTES = 10 * 60 * 1000L;
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private record Code(String owner, String name, long issued) {}

    private record Reply(int status, byte[] body, String type) {
        static Reply json(int status, JsonObject json) {
            return new Reply(status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private static final class Linked {
        final String id, name, owner, secretHash;
        long lastCheckin;

        Linked(String id, String name, String owner, String secretHash) {
            this.id = id;
            this.name = name;
            this.owner = owner;
            this.secretHash = secretHash;
        }
    }

    private final HttpServer http;
    private final PrintStream out;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Linked> servers = new LinkedHashMap<>();
    /** Each send is a JSON object as vf_pending_sends lists it, plus server and status. */
    private final Map<String, JsonObject> sends = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> packs = new HashMap<>();
    private final JsonArray releases = new JsonArray();
    private final List<String> reports = new ArrayList<>();
    private int next;

    public Site(int port, PrintStream out) throws IOException {
        this.out = out;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        Site site = new Site(args.length > 0 ? Integer.parseInt(args[0]) : 8765, System.out);
        System.out.println("VellaVel site stand-in at " + site.url() + ". Console: code [owner] [server name], "
                + "send <build file> <project name> <sender> [pack zip], release <version> [note]...");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) site.console(line);
    }

    /** What config.yml's vellavel.url and vellavel.site point at. */
    public String url() { return "http://localhost:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** One console line. */
    public synchronized void console(String line) {
        List<String> w = new ArrayList<>();
        for (Matcher m = TOKEN.matcher(line); m.find(); ) w.add(m.group(1) != null ? m.group(1) : m.group(2));
        try {
            if (w.isEmpty()) return;
            switch (w.getFirst()) {
                case "code" -> {
                    byte[] raw = new byte[3];
                    random.nextBytes(raw);
                    String code = HexFormat.of().withUpperCase().formatHex(raw);
                    String owner = w.size() > 1 ? w.get(1) : "owner";
                    String name = w.size() > 2 ? String.join(" ", w.subList(2, w.size())) : "Minecraft server";
                    codes.put(code, new Code(owner, name, System.currentTimeMillis()));
                    out.println("Link code " + code + " for \"" + name + "\" (" + owner + "), good for 10 minutes");
                }
                case "send" -> {
                    byte[] build = Files.readAllBytes(Path.of(w.get(1)));
                    String packUrl = null, packSha1 = null;
                    if (w.size() > 4) {
                        byte[] zip = Files.readAllBytes(Path.of(w.get(4)));
                        packSha1 = hex("SHA-1", zip);
                        packUrl = keepPack(packSha1, zip);
                    }
                    queue(build, w.get(2), w.get(3), packUrl, packSha1);
                }
                case "release" -> {
                    JsonObject release = new JsonObject();
                    release.addProperty("version", w.get(1));
                    release.add("notes", new Gson().toJsonTree(w.subList(2, w.size())));
                    releases.asList().addFirst(release);
                    out.println("Released " + w.get(1));
                }
                default -> out.println("Commands: code [owner] [server name], send <build file> <project name> <sender> "
                        + "[pack zip], release <version> [note]...");
            }
        } catch (IndexOutOfBoundsException e) {
            out.println("Too few words: " + line);
        } catch (IOException | RuntimeException e) {
            out.println("Couldn't: " + e);
        }
    }

    /** Queues a build for every linked server; its size is read from the build file. */
    public synchronized void queue(byte[] build, String project, String sender, String packUrl, String packSha1) {
        JsonElement size = JsonParser.parseString(new String(build, StandardCharsets.UTF_8)).getAsJsonObject().get("size");
        String file = "/files/builds/" + (++next) + ".json";
        files.put(file, build);
        if (servers.isEmpty()) out.println("No server is linked, so nothing is queued");
        for (Linked server : servers.values()) {
            JsonObject send = new JsonObject();
            send.addProperty("id", "send-" + (++next));
            send.addProperty("project_name", project);
            send.addProperty("sender", sender);
            send.add("size", size);
            send.addProperty("url", url() + file);
            send.addProperty("pack_url", packUrl);
            send.addProperty("pack_sha1", packSha1);
            send.addProperty("server", server.id);
            send.addProperty("status", "pending");
            sends.put(send.get("id").getAsString(), send);
            out.println("Queued " + send.get("id").getAsString() + " (\"" + project + "\") for \"" + server.name + "\"");
        }
    }

    private String keepPack(String sha1, byte[] zip) {
        String path = "/files/packs/" + sha1 + ".zip";
        files.put(path, zip);
        packs.put(sha1, url() + path);
        return url() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            synchronized (this) {
                reply = route(method, path, body, exchange);
            }
        } catch (RuntimeException e) {
            reply = Reply.json(400, error(e.toString()));
        }
        out.println(method + " " + path + " -> " + reply.status());
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        exchange.getResponseBody().write(reply.body());
        exchange.close();
    }

    private Reply route(String method, String path, byte[] body, HttpExchange exchange) {
        if (method.equals("GET") && files.containsKey(path)) {
            return new Reply(200, files.get(path), path.endsWith(".zip") ? "application/zip" : "application/json");
        }
        if (method.equals("GET") && path.equals("/api/releases")) {
            JsonObject json = new JsonObject();
            json.add("core", releases);
            return Reply.json(200, json);
        }
        if (method.equals("PUT") && path.startsWith("/api/server/pack/")) {
            Linked server = check(exchange.getRequestHeaders().getFirst("X-Vellavel-Server"),
                    exchange.getRequestHeaders().getFirst("X-Vellavel-Secret"));
            if (server == null) return Reply.json(401, error("not_linked"));
            String sha1 = path.substring("/api/server/pack/".length());
            if (!hex("SHA-1", body).equals(sha1)) return Reply.json(400, error("sha1_mismatch"));
            JsonObject json = new JsonObject();
            json.addProperty("url", keepPack(sha1, body));
            out.println("Pack " + sha1 + " uploaded by \"" + server.name + "\" (" + body.length + " bytes)");
            return Reply.json(200, json);
        }
        if (!method.equals("POST")) return Reply.json(404, error("not_found"));
        JsonObject args = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        if (path.startsWith("/rest/v1/rpc/")) return rpc(path.substring("/rest/v1/rpc/".length()), args);
        if (path.equals("/api/server/report")) return report(args);
        if (path.equals("/api/server/pack")) {
            if (check(text(args, "server"), text(args, "secret")) == null) return Reply.json(401, error("not_linked"));
            JsonObject json = new JsonObject();
            String url = packs.get(text(args, "sha1"));
            json.addProperty("have", url != null);
            if (url != null) json.addProperty("url", url);
            return Reply.json(200, json);
        }
        return Reply.json(404, error("not_found"));
    }

    private Reply rpc(String function, JsonObject args) {
        JsonObject json = new JsonObject();
        if (function.equals("vf_link_server")) {
            Code code = codes.remove(text(args, "p_code"));
            if (code == null || System.currentTimeMillis() - code.issued() > TEN_MINUTES) return Reply.json(200, error("bad_code"));
            Linked server = new Linked("srv-" + (++next), code.name(), code.owner(), text(args, "p_secret_hash"));
            servers.put(server.id, server);
            out.println("Linked \"" + server.name + "\" as " + server.id + " (core " + text(args, "p_version") + ")");
            json.addProperty("server_id", server.id);
            json.addProperty("name", server.name);
            json.addProperty("owner", server.owner);
            return Reply.json(200, json);
        }
        if (function.equals("vf_pending_sends") && !servers.containsKey(text(args, "p_server"))) {
            json.addProperty("linked", false);
            return Reply.json(200, json);
        }
        Linked server = check(text(args, "p_server"), text(args, "p_secret"));
        if (server == null) return Reply.json(403, error("forbidden"));
        switch (function) {
            case "vf_unlink_server" -> {
                servers.remove(server.id);
                out.println("Unlinked \"" + server.name + "\"");
            }
            case "vf_pending_sends" -> {
                JsonArray pending = new JsonArray();
                for (JsonObject send : sends.values()) {
                    if (!server.id.equals(text(send, "server")) || !"pending".equals(text(send, "status"))) continue;
                    JsonObject listed = send.deepCopy();
                    listed.remove("server");
                    listed.remove("status");
                    pending.add(listed);
                }
                json.addProperty("linked", true);
                json.add("sends", pending);
            }
            case "vf_mark_send" -> {
                JsonObject send = sends.get(text(args, "p_id"));
                if (send == null || !server.id.equals(text(send, "server"))) return Reply.json(200, error("no_send"));
                send.addProperty("status", text(args, "p_status"));
                out.println("Send " + text(args, "p_id") + " marked " + text(args, "p_status")
                        + (text(args, "p_message") == null ? "" : ": " + text(args, "p_message")));
            }
            case "vf_server_checkin" -> {
                long now = System.currentTimeMillis();
                if (now - server.lastCheckin < TEN_MINUTES) return Reply.json(200, error("too_soon"));
                server.lastCheckin = now;
                out.println("Check-in from \"" + server.name + "\" (core " + text(args, "p_version") + "): " + args.get("p_stats"));
            }
            default -> {
                return Reply.json(404, error("unknown_function"));
            }
        }
        return Reply.json(200, json);
    }

    /** A report joins the thread of the same text from the same server, else it gets a new number. */
    private Reply report(JsonObject args) {
        Linked server = check(text(args, "server"), text(args, "secret"));
        if (server == null) return Reply.json(401, error("not_linked"));
        String key = server.id + "\n" + text(args, "text");
        boolean thread = reports.contains(key);
        if (!thread) reports.add(key);
        JsonObject json = new JsonObject();
        json.addProperty("number", reports.indexOf(key) + 1);
        json.addProperty("thread", thread);
        out.println("Report #" + (reports.indexOf(key) + 1) + " from \"" + server.name + "\" by " + text(args, "reporter")
                + ": " + text(args, "text") + "\n  details: " + args.get("details") + "\n  log:\n  | "
                + String.valueOf(text(args, "log")).replace("\n", "\n  | "));
        return Reply.json(200, json);
    }

    /** The linked server whose secret hashes to the kept hash, else null. */
    private Linked check(String serverId, String secret) {
        Linked server = serverId == null ? null : servers.get(serverId);
        if (server == null || secret == null) return null;
        return hex("SHA-256", secret.getBytes(StandardCharsets.UTF_8)).equals(server.secretHash) ? server : null;
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject error(String code) {
        JsonObject json = new JsonObject();
        json.addProperty("error", code);
        return json;
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
