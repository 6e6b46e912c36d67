// Stand-in for the Atlassian host API: Crowd's user of one directory.
package com.atlassian.crowd.embedded.api;

/** A user of one directory. Names are case-insensitive. */
public interface User {

    String getName();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();

    long getDirectoryId();
}
