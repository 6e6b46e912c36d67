// Stand-in for the Atlassian host API: Confluence's UserAccessor, not the real one.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

import javax.annotation.Nullable;

/** Looks up Confluence users. */
public interface UserAccessor {

    /** The user with the key, or {@code null}. */
    @Nullable
    ConfluenceUser getUserByKey(@Nullable UserKey key);
}
