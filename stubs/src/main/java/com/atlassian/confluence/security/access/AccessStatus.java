// Stand-in for the Atlassian host API: Confluence's AccessStatus, not the real one.
package com.atlassian.confluence.security.access;

/** What a user may do in Confluence. */
public enum AccessStatus {
    LICENSED_ACCESS,
    NO_ACCESS;

    /** Whether the user uses a licence seat, i.e. may use Confluence as a licensed user. */
    public boolean hasLicensedAccess() {
        return this == LICENSED_ACCESS;
    }
}
