// Stand-in for the Atlassian host API: a Jira user's preferences.
package com.atlassian.jira.user.preferences;

/** A user's stored preferences. */
public interface ExtendedPreferences {

    boolean getBoolean(String key);
}
