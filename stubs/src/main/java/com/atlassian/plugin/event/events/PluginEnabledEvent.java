// Stand-in for the Atlassian host API: the plugin system's PluginEnabledEvent, not the real one.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

/** Published when a plug-in has been enabled. */
public class PluginEnabledEvent {

    private final Plugin plugin;

    public PluginEnabledEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    @Override
    public String toString() {
        return "PluginEnabledEvent[" + plugin.getKey() + "]";
    }
}
