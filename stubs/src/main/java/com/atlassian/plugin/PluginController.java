// Stand-in for the Atlassian host API: the plugin system's PluginController, not the real one.
package com.atlassian.plugin;

/** Installs and removes plug-ins. */
public interface PluginController {

    /** Removes the installed plug-in. */
    void uninstall(Plugin plugin) throws PluginException;
}
