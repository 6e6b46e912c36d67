// Stand-in for the Atlassian host API: Jira's JiraHome, not the real one.
package com.atlassian.jira.config.util;

import java.io.File;

/** Jira's home directory. */
public interface JiraHome {

    /** The home directory (the shared home on a cluster). */
    File getHome();
}
