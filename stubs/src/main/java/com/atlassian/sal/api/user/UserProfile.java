// Stand-in for the Atlassian host API: SAL UserProfile, not the real one.
package com.atlassian.sal.api.user;

/** A user of the host. */
public interface UserProfile {

    String getUsername();

    UserKey getUserKey();
}
