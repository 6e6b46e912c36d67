// Stand-in for the Atlassian host API: SAL's plug-in settings.
package com.atlassian.sal.api.pluginsettings;

/** Settings of plug-ins: values (strings, lists, maps) by key. */
public interface PluginSettings {

    /** The value of the key, or null. */
    Object get(String key);

    /** Sets the value; returns the previous one, or null. */
    Object put(String key, Object value);

    /** Removes the value; returns it, or null. */
    Object remove(String key);
}
