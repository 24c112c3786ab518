// Stand-in for Paper's API (see README): only what the plug-in calls, with Paper's names.
package org.bukkit.block.structure;

public enum StructureRotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90
}
