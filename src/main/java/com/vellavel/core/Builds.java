package com.vellavel.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The builds received from VellaVel: their details in builds.yml, their files in builds/<id>.json.
 */
public final class Builds {

    /** A received build; width, height and length are its size in blocks. */
    public record Build(String id, String name, String sender, int width, int height, int length,
                        long received, String packUrl, String packSha1) {
        public String size() { return width + "×" + height + "×" + length; }

        public boolean hasPack() { return packUrl != null && packSha1 != null; }
    }

    /** An id becomes a file name, so it may only hold these. */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]+");

    private final File file;
    private final Path folder;
    /** In the order received, so a build's number stays put when new ones arrive. */
    private final List<Build> builds = new ArrayList<>();

    public Builds(File dataFolder) {
        this.file = new File(dataFolder, "builds.yml");
        this.folder = dataFolder.toPath().resolve("builds");
        ConfigurationSection saved = YamlConfiguration.loadConfiguration(file).getConfigurationSection("builds");
        if (saved == null) return;
        for (String id : saved.getKeys(false)) {
            builds.add(new Build(id, saved.getString(id + ".name", id), saved.getString(id + ".sender", "?"),
                    saved.getInt(id + ".width", 0), saved.getInt(id + ".height", 0), saved.getInt(id + ".length", 0),
                    saved.getLong(id + ".received"), saved.getString(id + ".pack-url"), saved.getString(id + ".pack-sha1")));
        }
    }

    public synchronized List<Build> all() { return List.copyOf(builds); }

    /** Where the build's file lives. */
    public Path file(String id) {
        if (id == null || !ID.matcher(id).matches()) throw new IllegalArgumentException("Not a build id: " + id);
        return folder.resolve(id + ".json");
    }

    /** Adds the build, or replaces the one with its id in place, and saves builds.yml. */
    public synchronized void add(Build build) {
        boolean replaced = false;
        for (int i = 0; i < builds.size(); i++) {
            if (builds.get(i).id().equals(build.id())) {
                builds.set(i, build);
                replaced = true;
            }
        }
        if (!replaced) builds.add(build);

        YamlConfiguration cfg = new YamlConfiguration();
        for (Build b : builds) {
            String path = "builds." + b.id();
            cfg.set(path + ".name", b.name());
            cfg.set(path + ".sender", b.sender());
            cfg.set(path + ".width", b.width());
            cfg.set(path + ".height", b.height());
            cfg.set(path + ".length", b.length());
            cfg.set(path + ".received", b.received());
            cfg.set(path + ".pack-url", b.packUrl());
            cfg.set(path + ".pack-sha1", b.packSha1());
        }
        try {
            cfg.save(file);
        } catch (IOException e) {
            // The build stays in memory for this run, as Packs does with packs.yml.
            Logger.getLogger(Builds.class.getName()).warning("Couldn't save builds.yml: " + e.getMessage());
        }
    }
}
