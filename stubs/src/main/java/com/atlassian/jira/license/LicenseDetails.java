// Stand-in for the Atlassian host API: one Jira licence.
package com.atlassian.jira.license;

/** One licence of Jira. */
public interface LicenseDetails {

    LicensedApplications getLicensedApplications();
}
