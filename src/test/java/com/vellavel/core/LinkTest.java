/*
 * Checks linking and unlinking, status and receiving builds over HTTP. The tests cover good, bad
 * and missing codes, a site that can't be reached or answers with an error, an unlink done from
 * the site's side, a send that is marked and announced, a send whose pack lives on another host,
 * and a secret the site refuses. Several tests stop the server, change a file in its data folder
 * and start it again, so the change is read at enable.
 */
package com.vellavel.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Jobs 3 to 7: link, unlink, status, check and receiving builds, against the site stand-in. */
class LinkTest extends PluginTest {
    @Test
    void aGoodCodeLinksAndSavesTheLink() throws Exception {
        mc.link();
        Path data = mc.dataFolder().toPath();
        assertTrue(Files.readString(data.resolve("link.yml")).contains("name: Survival"));
        // The secret is expected to be 64 lowercase hex characters.
        assertTrue(Files.readString(data.resolve("server-secret.txt")).matches("[0-9a-f]{64}"));
        assertTrue(mc.run("vfcore link AGAIN").out().contains("already linked as \"Survival\""));
    }

    @Test
    void aBadCodeOrNoCodeGetsItsLine() throws Exception {
        mc.run("vfcore link NOPE").until("That code didn't work");
        assertTrue(mc.run("vfcore link").out().contains("Usage: /vfcore link <code>"));
        assertFalse(Files.exists(mc.dataFolder().toPath().resolve("link.yml")));
    }

    @Test
    void anUnreachableSiteGetsItsLine() throws Exception {
        mc.site.stop();
        mc.site("code alice Survival");
        // The code is the third word of the site's output, used after the site was stopped so the
        // request can't get through.
        mc.run("vfcore link " + mc.siteOut().split(" ")[2]).until("Couldn't reach VellaVel");
    }

    @Test
    void unlinkTellsTheSiteAndForgetsTheLink() throws Exception {
        mc.link();
        mc.site("code");
        mc.run("vfcore unlink").until("Unlinked \"Survival\"");
        assertTrue(mc.siteOut().contains("Unlinked \"Survival\""));
        assertFalse(Files.exists(mc.dataFolder().toPath().resolve("server-secret.txt")));
        assertTrue(mc.run("vfcore status").out().contains("Linked: no"));
    }

    @Test
    void anUnlinkTheSiteAnswersWithAnErrorIsNotShownAsDoneThere() throws Exception {
        mc.link();
        // Answers every request with status 200 and an error body, to show that a 200 alone isn't
        // taken as a done unlink.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] body = "{\"error\":\"bad_secret\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        try {
            mc.server.shutdown();
            Files.writeString(mc.dataFolder().toPath().resolve("config.yml"),
                    "vellavel:\n  url: http://localhost:" + refusing.getAddress().getPort() + "\npoll-seconds: 3600\n");
            mc.start();
            mc.run("vfcore unlink").until("VellaVel couldn't be told, so remove \"Survival\"");
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    void aServerUnlinkedOnTheSiteForgetsItsLink() throws Exception {
        mc.link();
        Link link = new Link(mc.dataFolder());
        JsonObject args = new JsonObject();
        args.addProperty("p_server", link.serverId());
        args.addProperty("p_secret", link.secret());
        // Unlinks from outside the plug-in with this server's own id and secret, so the next check
        // finds the link gone.
        new Api(mc.site.url(), "", mc.site.url()).call("vf_unlink_server", args).get();
        mc.run("vfcore check").until("was unlinked on VellaVel");
        assertTrue(mc.run("vfcore status").out().contains("Linked: no"));
    }

    @Test
    void checkReceivesASendMarksItAndTellsBuilders() throws Exception {
        mc.run("join alice op");
        mc.run("join bob");
        mc.received();
        String told = mc.until("[Open builds]");
        assertTrue(told.contains("[alice] VellaVel » New build from carol: \"Hut\". [Open builds]"), told);
        // bob isn't op, so only alice is told about the new build.
        assertFalse(told.contains("[bob]"), told);
        assertTrue(Files.exists(mc.dataFolder().toPath().resolve("builds/send-3.json")));
        String status = mc.run("vfcore status").out();
        assertTrue(status.contains("Builds: 1 received") && !status.contains("Last check: not yet"), status);
    }

    @Test
    void aSendWhosePackIsNotAVellaVelFileIsMarkedFailed() throws Exception {
        mc.link();
        // The pack's host is neither the site's nor the API's, so isVellaVelFile refuses it and
        // the send is marked failed.
        mc.site.queue(Files.readAllBytes(StandIn.HUT), "Tower", "carol",
                "https://elsewhere.example/pack.zip", "0123456789012345678901234567890123456789");
        mc.site("");
        mc.run("vfcore check").until("site:marked failed: The server couldn't download it: its resource pack isn't a VellaVel file");
        assertTrue(mc.run("vfcore list").out().contains("No builds yet"));
    }

    @Test
    void aRefusedSecretShowsAsTheProblem() throws Exception {
        mc.link().server.shutdown();
        // A wrong secret makes the site answer 403, which Api turns into ForbiddenException;
        // status is expected to show its message.
        Files.writeString(mc.dataFolder().toPath().resolve("server-secret.txt"), "not-the-secret");
        mc.start();
        mc.run("vfcore check").until("doesn't recognise this server");
        String status = mc.run("vfcore status").out();
        assertTrue(status.contains("Problem: VellaVel refused this server's id or secret (HTTP 403)"), status);
    }
}
