// Stand-in for Paper's API (see README): only what the plug-in calls, with Paper's names.
package org.bukkit.block;

import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    public BlockData getBlockData() { return world.blockData(x, y, z); }

    /**
     * applyPhysics is ignored in this stub, unlike Paper, which with true runs physics updates for
     * the change.
     */
    public void setBlockData(BlockData data, boolean applyPhysics) { world.blockData(x, y, z, data); }
}
