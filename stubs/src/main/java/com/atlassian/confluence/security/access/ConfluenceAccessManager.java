// Stand-in for the Atlassian host API: Confluence's ConfluenceAccessManager, not the real one.
package com.atlassian.confluence.security.access;

import com.atlassian.confluence.user.ConfluenceUser;

import javax.annotation.Nullable;

/** Whether users may use Confluence. */
public interface ConfluenceAccessManager {

    /** The access of the user; {@code null} stands for an anonymous user. */
    AccessStatus getUserAccessStatus(@Nullable ConfluenceUser user);
}
