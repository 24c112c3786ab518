/*
 * Checks listing and placing received builds: numbering in the list, where blocks land around the
 * base middle, turning, refusals for bad input or bad files, keeping builds over a restart, and id
 * checks on build file paths. Every test begins after receive(), when the list shows Hut as #1.
 */
package com.vellavel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 8 and 9: list and place the received builds. */
class BuildsTest extends PluginTest {
    @BeforeEach
    void receive() throws Exception { mc.received(); }

    /**
     * The block's data string, whitespace stripped.
     */
    String block(int x, int y, int z) { return mc.run("block " + x + " " + y + " " + z).out().strip(); }

    @Test
    void listNumbersTheBuildsWithSizeSenderAndPack() {
        assertTrue(mc.run("vfcore list").out().contains("#1 Hut  3×2×3, from carol, with a pack"));
    }

    @Test
    void placeSetsTheBlocksAroundTheMiddleOfTheBaseAndUsesThePack() throws Exception {
        mc.run("join alice op");
        mc.run("vfcore place 1 0 64 0").until("Placed \"Hut\"");
        assertEquals("minecraft:stone", block(-1, 64, -1));
        assertEquals("minecraft:stone", block(1, 64, 1));
        assertEquals("minecraft:oak_stairs[facing=north,half=bottom]", block(0, 65, -1));
        // Air in the file is set too, so the middle of the upper layer reads as air.
        assertEquals("minecraft:air", block(0, 65, 0));
        assertTrue(mc.run("vfcore packs").out().contains("#1 from \"Hut\" [link] [stop]"));
    }

    @Test
    void placeInANamedWorldTurnsTheBuildAndItsBlocks() throws Exception {
        // One turn moves the stair at offset (0,-1) to (1,0), that is 11 65 10, and turns it from
        // north to east.
        mc.run("vfcore place #1 10 64 10 world 1").until("Placed \"Hut\"");
        assertEquals("minecraft:oak_stairs[facing=east,half=bottom]", block(11, 65, 10));
        assertEquals("minecraft:air", block(10, 65, 9));
        // -2 is expected to act as two clockwise turns: (0,-1) → (1,0) → (0,1), giving 20 65 21
        // and a south-facing stair.
        mc.run("vfcore place 1 20 64 20 world -2").until("Placed \"Hut\"");
        assertEquals("minecraft:oak_stairs[facing=south,half=bottom]", block(20, 65, 21));
    }

    @Test
    void wrongNumbersBuildsAndWorldsGetTheirLines() {
        assertTrue(mc.run("vfcore place 2 0 64 0").out().contains("No build 2."));
        assertTrue(mc.run("vfcore place 1 0 high 0").out().contains("x, y, z and the quarter turns are whole numbers."));
        assertTrue(mc.run("vfcore place 1 0 64 0 world_nether").out().contains("There's no world called world_nether."));
        assertTrue(mc.run("vfcore place 1 0 64").out().contains("Usage: /vfcore place"));
    }

    @Test
    void aMalformedOrMissingFileCannotBePlaced() throws Exception {
        Path file = mc.dataFolder().toPath().resolve("builds/send-3.json");
        // Dropping one entry leaves 17 blocks for a 3×2×3 size of 18.
        Files.writeString(file, Files.readString(StandIn.HUT).replace("[1,1,1, ", "[1,1, "));
        mc.run("vfcore place 1 0 64 0").until("Couldn't place it: its blocks don't match its size");
        // 7 is expected to fall past the palette's last index.
        Files.writeString(file, Files.readString(StandIn.HUT).replace("1,1,1, 1,1,1, 1,1,1", "1,1,1, 1,1,1, 1,1,7"));
        mc.run("vfcore place 1 0 64 0").until("Couldn't place it: its blocks don't match its palette");
        // "size" isn't an array, so parsing fails and gives the general message.
        Files.writeString(file, "{\"size\": 3}");
        mc.run("vfcore place 1 0 64 0").until("Couldn't place it: its file isn't a build VellaVel sent");
        Files.delete(file);
        mc.run("vfcore place 1 0 64 0").until("Couldn't place it: its file is missing");
        // Every failure happens while reading, before any block is set.
        assertEquals("minecraft:air", block(0, 64, 0));
    }

    @Test
    void buildsSurviveARestart() throws Exception {
        mc.server.shutdown();
        mc.start();
        assertTrue(mc.run("vfcore list").out().contains("#1 Hut  3×2×3, from carol, with a pack"));
    }

    @Test
    void fileRefusesIdsThatAreNotPlainNames() {
        Builds builds = new Builds(mc.dataFolder());
        // "../x" doesn't match the id pattern, so no path can leave the builds folder.
        assertThrows(IllegalArgumentException.class, () -> builds.file("../x"));
        assertEquals(mc.dataFolder().toPath().resolve("builds/a-1_B.json"), builds.file("a-1_B"));
    }
}
