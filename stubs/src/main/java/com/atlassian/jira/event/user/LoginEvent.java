// Stand-in for the Atlassian host API: Jira's event of a user's login.
package com.atlassian.jira.event.user;

import com.atlassian.jira.user.ApplicationUser;

/** Published when a user logged in. */
public class LoginEvent {

    private final ApplicationUser user;

    public LoginEvent(ApplicationUser user) {
        this.user = user;
    }

    public ApplicationUser getUser() {
        return user;
    }
}
