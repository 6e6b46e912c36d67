// Stand-in for the Atlassian host API: the plugin system's PluginInformation, not the real one.
package com.atlassian.plugin;

/** The {@code <plugin-info>} of a plug-in's descriptor. */
public class PluginInformation {

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
