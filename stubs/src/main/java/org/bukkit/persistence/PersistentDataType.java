// Stand-in for Paper's API (see README): only what the plug-in calls, with Paper's names.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = () -> String.class;

    Class<C> getComplexType();
}
