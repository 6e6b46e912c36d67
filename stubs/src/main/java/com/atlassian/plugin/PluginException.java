// Stand-in for the Atlassian host API: the plugin system's failure.
package com.atlassian.plugin;

/** A failure of the plugin system. */
public class PluginException extends RuntimeException {

    public PluginException(String message) {
        super(message);
    }
}
