// Stand-in for the Atlassian host API: the plugin system's PluginAccessor, not the real one.
package com.atlassian.plugin;

import javax.annotation.Nullable;

/** The plug-ins installed in the host. */
public interface PluginAccessor {

    /** The installed plug-in with the key, or {@code null}. */
    @Nullable
    Plugin getPlugin(String key);
}
