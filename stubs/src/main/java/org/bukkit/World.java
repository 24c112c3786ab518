// Stand-in for Paper's API (see README): only what the plug-in calls, with Paper's names.
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/** A world whose blocks are kept in memory by position; everything not set is air. */
public class World {
    private static final BlockData AIR = BlockData.parse("minecraft:air");

    private final String name;
    private final Map<String, BlockData> blocks = new ConcurrentHashMap<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /** What Block reads and writes. */
    public BlockData blockData(int x, int y, int z) {
        return blocks.getOrDefault(x + "," + y + "," + z, AIR).clone();
    }

    public void blockData(int x, int y, int z, BlockData data) {
        if (data.getAsString().equals(AIR.getAsString())) blocks.remove(x + "," + y + "," + z);
        else blocks.put(x + "," + y + "," + z, data.clone());
    }
}
