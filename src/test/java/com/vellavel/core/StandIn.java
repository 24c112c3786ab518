package com.vellavel.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;

import standin.Site;

/**
 * The plug-in as users run it: enabled in the stand-in server, with config.yml pointing at the
 * site stand-in. Tests type console lines and tick the server until a line shows.
 */
final class StandIn implements AutoCloseable {
    /** The README's example build, 3×2×3: a stone floor, one north-facing stairs block on it. */
    static final Path HUT = Path.of("stubs/hut.json");

    final Path folder;
    final Site site;
    private final ByteArrayOutputStream serverOut = new ByteArrayOutputStream();
    private final ByteArrayOutputStream siteOut = new ByteArrayOutputStream();
    Server server;
    private int mark;
    private int siteMark;

    StandIn(Path folder) throws Exception {
        this.folder = folder;
        site = new Site(0, new PrintStream(siteOut, true, StandardCharsets.UTF_8));
        Path config = folder.resolve("plugins/VellaVelCore/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "vellavel:\n  url: " + site.url() + "\n  site: " + site.url() + "\npoll-seconds: 3600\n");
        start();
    }

    void start() throws Exception {
        server = new Server(folder.toFile(), new PrintStream(serverOut, true, StandardCharsets.UTF_8));
        server.loadPlugin(StandIn.class.getClassLoader());
        server.enablePlugins();
    }

    VellaVelCore plugin() {
        return (VellaVelCore) server.getPluginManager().getPlugin("VellaVelCore");
    }

    /** Runs a console line; what it prints is read from here on. */
    StandIn run(String line) {
        mark = serverOut.size();
        server.console(line);
        return this;
    }

    /** What the server printed since the last run. */
    String out() { return since(serverOut, mark); }

    String siteOut() { return since(siteOut, siteMark); }

    private static String since(ByteArrayOutputStream out, int mark) {
        byte[] bytes = out.toByteArray();
        return new String(bytes, mark, bytes.length - mark, StandardCharsets.UTF_8);
    }

    void site(String line) {
        siteMark = siteOut.size();
        site.console(line);
    }

    StandIn ticks(int count) {
        for (int i = 0; i < count; i++) server.tick();
        return this;
    }

    /** Ticks until the server (or, with "site:", the site) has printed text since the last run. */
    String until(String text) throws InterruptedException {
        boolean onSite = text.startsWith("site:");
        String wanted = onSite ? text.substring(5) : text;
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            server.tick();
            String printed = onSite ? siteOut() : out();
            if (printed.contains(wanted)) return printed;
        }
        throw new AssertionError("No \"" + wanted + "\" in:\n" + (onSite ? siteOut() : out()));
    }

    /** Links the server with a fresh code from the site. */
    StandIn link() throws Exception {
        site("code alice Survival");
        run("vfcore link " + siteOut().split(" ")[2]).until("Linked as \"Survival\"");
        return this;
    }

    /** Links, has the site send the hut with a pack, and receives it. */
    StandIn received() throws Exception {
        link();
        Files.write(folder.resolve("pack.zip"), "PK pack".getBytes(StandardCharsets.UTF_8));
        site("send " + HUT + " Hut carol " + folder.resolve("pack.zip"));
        run("vfcore check").until("site:marked received");
        until("Received \"Hut\"");
        return this;
    }

    File dataFolder() { return folder.resolve("plugins/VellaVelCore").toFile(); }

    @Override
    public void close() {
        if (server.isRunning()) server.shutdown();
        site.stop();
    }
}
