package com.vellavel.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Sets a build's blocks in a world through the world's block API. The build file is JSON:
 * {"size": [w, h, l], "palette": [block strings], "blocks": [palette indexes]}, where the index
 * of the block at x y z is x + z·w + y·w·l.
 */
public final class Placer {

    private static final StructureRotation[] TURNS = {
        StructureRotation.NONE, StructureRotation.CLOCKWISE_90,
        StructureRotation.CLOCKWISE_180, StructureRotation.COUNTERCLOCKWISE_90
    };

    /** A checked build file. */
    private record Shape(int width, int height, int length, String[] palette, int[] blocks) {}

    private final JavaPlugin plugin;

    public Placer(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public String engine() {
        return "VellaVel Core's own placer (the world's block API)";
    }

    /**
     * Reads and checks the file off the main thread, then sets every block, air included, on it:
     * the middle of the base at x y z, turned quarterTurns (0 to 3) times clockwise seen from above.
     * player is who placed it, null for the console.
     */
    public CompletableFuture<Void> place(Path file, World world, int x, int y, int z, int quarterTurns, Player player) {
        return CompletableFuture.supplyAsync(() -> read(file)).thenCompose(shape -> {
            CompletableFuture<Void> done = new CompletableFuture<>();
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                try {
                    set(shape, world, x, y, z, quarterTurns);
                    done.complete(null);
                } catch (RuntimeException e) {
                    done.completeExceptionally(e);
                }
            });
            return done;
        });
    }

    private static Shape read(Path file) {
        String text;
        try {
            text = Files.readString(file, StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            throw new CompletionException(new IOException("its file is missing; send it again from VellaVel"));
        } catch (IOException e) {
            throw new CompletionException(e);
        }
        Shape shape;
        try {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            JsonArray size = json.getAsJsonArray("size");
            JsonArray palette = json.getAsJsonArray("palette");
            JsonArray blocks = json.getAsJsonArray("blocks");
            shape = new Shape(size.get(0).getAsInt(), size.get(1).getAsInt(), size.get(2).getAsInt(),
                    new String[palette.size()], new int[blocks.size()]);
            for (int i = 0; i < palette.size(); i++) shape.palette()[i] = palette.get(i).getAsString();
            for (int i = 0; i < blocks.size(); i++) shape.blocks()[i] = blocks.get(i).getAsInt();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("its file isn't a build VellaVel sent");
        }
        if (shape.width() < 1 || shape.height() < 1 || shape.length() < 1
                || (long) shape.width() * shape.height() * shape.length() != shape.blocks().length) {
            throw new IllegalArgumentException("its blocks don't match its size");
        }
        for (int block : shape.blocks()) {
            if (block < 0 || block >= shape.palette().length) {
                throw new IllegalArgumentException("its blocks don't match its palette");
            }
        }
        return shape;
    }

    private void set(Shape shape, World world, int x, int y, int z, int turns) {
        BlockData[] palette = new BlockData[shape.palette().length];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = plugin.getServer().createBlockData(shape.palette()[i]);
            palette[i].rotate(TURNS[turns]);
        }
        int width = shape.width(), length = shape.length();
        for (int i = 0; i < shape.blocks().length; i++) {
            // Offsets from the middle of the base, turned clockwise: (dx, dz) → (-dz, dx) per turn.
            int dx = i % width - width / 2, dz = i / width % length - length / 2, dy = i / (width * length);
            for (int turn = 0; turn < turns; turn++) {
                int east = -dz;
                dz = dx;
                dx = east;
            }
            world.getBlockAt(x + dx, y + dy, z + dz).setBlockData(palette[shape.blocks()[i]], false);
        }
    }
}
