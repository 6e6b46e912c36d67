// Stand-in for the Atlassian host API: the applications a Jira licence grants.
package com.atlassian.jira.license;

import com.atlassian.application.api.ApplicationKey;

import java.util.Set;

/** The applications of a licence. */
public interface LicensedApplications {

    Set<ApplicationKey> getKeys();
}
