// Stand-in for the Atlassian host API: SAL's plug-in settings factory.
package com.atlassian.sal.api.pluginsettings;

/** Hands out plug-in settings: the global ones or those of a key (e.g. a project). */
public interface PluginSettingsFactory {

    PluginSettings createGlobalSettings();

    PluginSettings createSettingsForKey(String key);
}
