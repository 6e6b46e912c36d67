// Stand-in for the Atlassian host API: a Jira user.
package com.atlassian.jira.user;

/** A Jira user. */
public interface ApplicationUser {

    String getKey();

    String getUsername();

    String getName();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();
}
