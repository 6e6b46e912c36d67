// Stand-in for the Atlassian host API: SAL UserManager, not the real one.
package com.atlassian.sal.api.user;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/** The users of the host: the user of a request and their privileges. */
public interface UserManager {

    /** The user the request is authenticated as; {@code null} for an anonymous request. */
    @Nullable
    UserProfile getRemoteUser(HttpServletRequest request);

    /** The user of the name; {@code null} if there is none. */
    @Nullable
    UserProfile getUserProfile(@Nullable String username);

    boolean isAdmin(@Nullable UserKey userKey);

    boolean isSystemAdmin(@Nullable UserKey userKey);

    boolean isUserInGroup(@Nullable UserKey userKey, @Nullable String group);
}
