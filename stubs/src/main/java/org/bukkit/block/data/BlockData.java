// Stand-in for Paper's API (see README): only what the plug-in calls, with Paper's names.
package org.bukkit.block.data;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.block.structure.StructureRotation;

/** A block's type and states, to and from their string form: minecraft:oak_stairs[facing=north]. */
public class BlockData implements Cloneable {
    private static final Pattern FORM = Pattern.compile("(?:([a-z0-9_.-]+):)?([a-z0-9_./-]+)(?:\\[(.*)])?");
    private static final Pattern STATE = Pattern.compile("([a-z0-9_]+)=([a-z0-9_]+)");
    private static final List<String> FACINGS = List.of("north", "east", "south", "west");

    private final String type;
    private final TreeMap<String, String> states;

    private BlockData(String type, TreeMap<String, String> states) {
        this.type = type;
        this.states = states;
    }

    /** What Server.createBlockData does: IllegalArgumentException for a string that isn't a block. */
    public static BlockData parse(String data) {
        // Any well-formed name and states pass here; Paper also rejects unknown blocks and states
        // the block doesn't have.
        Matcher m = FORM.matcher(data.trim());
        if (!m.matches()) throw new IllegalArgumentException("Could not parse data: " + data);
        TreeMap<String, String> states = new TreeMap<>();
        if (m.group(3) != null && !m.group(3).isEmpty()) {
            for (String state : m.group(3).split(",")) {
                Matcher s = STATE.matcher(state.trim());
                if (!s.matches()) throw new IllegalArgumentException("Could not parse data: " + data);
                states.put(s.group(1), s.group(2));
            }
        }
        return new BlockData((m.group(1) == null ? "minecraft" : m.group(1)) + ":" + m.group(2), states);
    }

    public String getAsString() {
        // Only the parsed states appear; Paper lists every state of the block.
        if (states.isEmpty()) return type;
        StringBuilder out = new StringBuilder(type).append('[');
        for (Map.Entry<String, String> state : states.entrySet()) {
            if (out.charAt(out.length() - 1) != '[') out.append(',');
            out.append(state.getKey()).append('=').append(state.getValue());
        }
        return out.append(']').toString();
    }

    /** Turns a horizontal facing clockwise, seen from above. */
    public void rotate(StructureRotation rotation) {
        int index = FACINGS.indexOf(states.getOrDefault("facing", ""));
        // Only a horizontal facing turns; Paper also rotates states such as axis.
        if (index >= 0) states.put("facing", FACINGS.get((index + rotation.ordinal()) % 4));
    }

    @Override
    public BlockData clone() {
        return new BlockData(type, new TreeMap<>(states));
    }
}
