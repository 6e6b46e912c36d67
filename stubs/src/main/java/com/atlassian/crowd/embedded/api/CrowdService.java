// Stand-in for the Atlassian host API: Crowd's embedded service over all directories.
package com.atlassian.crowd.embedded.api;

import javax.annotation.Nullable;

/** Users across the active directories: the first directory by position holding a name wins. */
public interface CrowdService {

    /** The user of the name in the first active directory holding it, or {@code null}. */
    @Nullable
    UserWithAttributes getUserWithAttributes(String name);
}
