// Stand-in for the Atlassian host API (UPM), not the real one.
package com.atlassian.upm.api.license.entity;

/** Kind of licence. */
public enum LicenseType {
    ACADEMIC, COMMERCIAL, COMMUNITY, DEMONSTRATION, DEVELOPER, EVALUATION, NON_PROFIT, OPEN_SOURCE, PERSONAL, STARTER, HOSTED
}
