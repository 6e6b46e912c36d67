// Stand-in for the Atlassian host API: Crowd's model user.
package com.atlassian.crowd.model.user;

import javax.annotation.Nullable;

/** A user of one directory with its external id (an id that stays when the user is renamed). */
public interface User extends com.atlassian.crowd.embedded.api.User {

    @Nullable
    String getExternalId();
}
