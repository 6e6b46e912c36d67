// Stand-in for the Atlassian host API: Jira's user manager.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

/** Jira's users. */
public interface UserManager {

    /** The user of that name, or null. */
    ApplicationUser getUserByName(String userName);
}
