// Stand-in for the Atlassian host API: Confluence's ConfluenceUser, not the real one.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

/** A Confluence user. */
public interface ConfluenceUser {

    UserKey getKey();

    String getName();
}
