// Stand-in for the Atlassian host API: Jira's user preferences.
package com.atlassian.jira.user.preferences;

import com.atlassian.jira.user.ApplicationUser;

/** The preferences of Jira's users. */
public interface UserPreferencesManager {

    ExtendedPreferences getExtendedPreferences(ApplicationUser user);
}
