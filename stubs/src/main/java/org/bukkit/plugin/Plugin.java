// Stand-in for Paper's API (see README): only what the plug-in calls, with Paper's names.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

public interface Plugin {
    PluginMeta getPluginMeta();

    boolean isEnabled();
}
