package com.vellavel.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

/**
 * Talks to VellaVel: its API's RPC functions (vellavel.url, with vellavel.key) and its web site
 * (vellavel.site). Every call but download runs off the calling thread.
 */
public final class Api {

    /** VellaVel refused this server's id or secret (HTTP 401 or 403). */
    public static final class ForbiddenException extends IOException {
        public ForbiddenException(String message) { super(message); }
    }

    /** A site reply, whatever its status; json is empty where the body isn't a JSON object. */
    public record Answer(int status, JsonObject json) {}

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    private final String url;
    private final String key;
    private final String site;

    public Api(String url, String key, String site) {
        this.url = url;
        this.key = key;
        this.site = site;
    }

    /** POSTs args to the RPC function; resolves to its JSON object. */
    public CompletableFuture<JsonObject> call(String function, JsonObject args) {
        return send(() -> HttpRequest.newBuilder(URI.create(url + "/rest/v1/rpc/" + function))
                .header("apikey", key)
                .header("Authorization", "Bearer " + key)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(args.toString())))
                .thenApply(response -> {
                    int status = response.statusCode();
                    if (status == 401 || status == 403) {
                        throw new CompletionException(new ForbiddenException(
                                "VellaVel refused this server's id or secret (HTTP " + status + ")"));
                    }
                    if (status / 100 != 2) {
                        throw new CompletionException(new IOException("VellaVel answered HTTP " + status));
                    }
                    return object(response.body());
                });
    }

    /** GETs a site path's JSON object; fails on anything but 200. */
    public CompletableFuture<JsonObject> getSite(String path) {
        return send(() -> HttpRequest.newBuilder(URI.create(site + path)).GET())
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        throw new CompletionException(new IOException("the site answered HTTP " + response.statusCode()));
                    }
                    return object(response.body());
                });
    }

    public CompletableFuture<Answer> postSite(String path, JsonObject body) {
        return send(() -> HttpRequest.newBuilder(URI.create(site + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())))
                .thenApply(response -> new Answer(response.statusCode(), object(response.body())));
    }

    public CompletableFuture<Answer> putSite(String path, byte[] body, String contentType, Map<String, String> headers) {
        return send(() -> {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(site + path))
                    .header("Content-Type", contentType)
                    .PUT(HttpRequest.BodyPublishers.ofByteArray(body));
            headers.forEach(request::header);
            return request;
        }).thenApply(response -> new Answer(response.statusCode(), object(response.body())));
    }

    /** GETs url into target (its folders made), blocking; fails on anything but 200 or past max bytes. */
    public void download(String url, Path target, long max) throws IOException, InterruptedException {
        HttpResponse<InputStream> response = http.send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream in = response.body()) {
            if (response.statusCode() != 200) throw new IOException("download answered HTTP " + response.statusCode());
            Files.createDirectories(target.toAbsolutePath().getParent());
            try (OutputStream file = Files.newOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                for (int read; (read = in.read(buffer)) >= 0; ) {
                    total += read;
                    if (total > max) throw new IOException("it's larger than " + max + " bytes");
                    file.write(buffer, 0, read);
                }
            }
        }
    }

    /** True only for an http(s) URL on the host of the site or the API. */
    public boolean isVellaVelFile(String address) {
        try {
            URI uri = URI.create(address);
            String host = uri.getHost();
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && host != null
                    && (host.equalsIgnoreCase(URI.create(site).getHost()) || host.equalsIgnoreCase(URI.create(url).getHost()));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Sends the request the builder makes; a builder that can't be made fails the future too. */
    private CompletableFuture<HttpResponse<String>> send(Supplier<HttpRequest.Builder> request) {
        return CompletableFuture.completedFuture(null).thenCompose(ignored -> http.sendAsync(
                request.get().timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString()));
    }

    private static JsonObject object(String body) {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            return new JsonObject();
        }
    }
}
