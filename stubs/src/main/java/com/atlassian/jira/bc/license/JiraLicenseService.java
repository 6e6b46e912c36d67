// Stand-in for the Atlassian host API: Jira's licence service.
package com.atlassian.jira.bc.license;

import com.atlassian.jira.license.LicenseDetails;

/** Jira's licences. */
public interface JiraLicenseService {

    Iterable<LicenseDetails> getLicenses();
}
