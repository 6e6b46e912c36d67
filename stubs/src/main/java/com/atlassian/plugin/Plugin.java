// Stand-in for the Atlassian host API: the plugin system's Plugin, not the real one.
package com.atlassian.plugin;

/** An installed plug-in. */
public interface Plugin {

    String getKey();

    PluginInformation getPluginInformation();
}
