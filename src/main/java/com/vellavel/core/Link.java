package com.vellavel.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Who this server is, stored in two files:
 *  - link.yml          → server id, name, owner
 *  - server-secret.txt → the secret
 */
public final class Link {

    private final File file;
    private final Path secretFile;

    private volatile String serverId;
    private volatile String name;
    private volatile String owner;
    private volatile String secret;

    public Link(File dataFolder) {
        this.file = new File(dataFolder, "link.yml");
        this.secretFile = dataFolder.toPath().resolve("server-secret.txt");
        load();
    }

    /** Read link.yml and the secret file. */
    private void load() {
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        this.serverId = cfg.getString("server-id");
        this.name = cfg.getString("name", "this server");
        this.owner = cfg.getString("owner", "?");

        try {
            // A missing file or a read error leaves the secret null. Surrounding whitespace and a
            // trailing newline are trimmed off what was read.
            this.secret = Files.isRegularFile(secretFile)
                    ? Files.readString(secretFile, StandardCharsets.UTF_8).trim() : null;
        } catch (IOException ignored) {
            this.secret = null;
        }

        // A server id without a local secret can't authenticate — treat as unlinked.
        if (this.secret == null || this.secret.isEmpty()) this.serverId = null;
    }

    /** True when both a server id and a secret are stored. */
    public boolean linked() {
        // The load step nulls serverId whenever the stored secret is missing or empty, so a server
        // id alone never counts as linked.
        return serverId != null && secret != null;
    }

    public String serverId() { return serverId; }
    public String name() { return name; }
    public String owner() { return owner; }
    public String secret() { return secret; }

    /**
     * Make a fresh random secret and its SHA-256 hash, both as hex.
     * The first element is the secret, the second its hash.
     */
    public static String[] newSecret() {
        // 32 random bytes become a 64-character lowercase hex secret.
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        String s = HexFormat.of().formatHex(raw);
        try {
            // The hash is taken over the UTF-8 bytes of the hex text, not the raw random bytes.
            // Whoever checks the secret must hash the same text.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            return new String[] { s, HexFormat.of().formatHex(d) };
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Persist the secret (owner-only where POSIX allows) and the link info, then update the live copy. */
    public synchronized void save(String serverId, String name, String owner, String secret) throws IOException {
        // Both files are written before any field changes, so an IOException here leaves the live
        // copy as it was.
        Files.createDirectories(secretFile.getParent());
        Files.writeString(secretFile, secret, StandardCharsets.UTF_8);
        try {
            // The secret is written first and locked down afterwards. On a non-POSIX file system
            // it keeps the default permissions.
            Files.setPosixFilePermissions(secretFile, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException ignored) { /* non-POSIX FS */ }

        YamlConfiguration cfg = new YamlConfiguration();
        cfg.set("server-id", serverId);
        cfg.set("name", name);
        cfg.set("owner", owner);
        cfg.save(file);

        this.serverId = serverId;
        this.name = name;
        this.owner = owner;
        this.secret = secret;
    }

    /** Update only the display name and owner. */
    public synchronized void rename(String newName, String newOwner) {
        // Skips the disk write when nothing changed.
        if (newName.equals(this.name) && newOwner.equals(this.owner)) return;
        this.name = newName;
        this.owner = newOwner;
        // The file is reloaded so server-id and any other keys survive. The in-memory name and
        // owner change even if saving fails.
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        cfg.set("name", newName);
        cfg.set("owner", newOwner);
        try { cfg.save(file); } catch (IOException ignored) { /* cosmetic only */ }
    }

    /** Forget the link entirely. */
    public synchronized void clear() throws IOException {
        // The fields are cleared before the files are deleted, so the server counts as unlinked
        // even if a delete throws. Name and owner stay in memory.
        this.serverId = null;
        this.secret = null;
        Files.deleteIfExists(secretFile);
        Files.deleteIfExists(file.toPath());
    }
}
