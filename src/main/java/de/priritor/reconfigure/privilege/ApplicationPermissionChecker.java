/*
 * Declares one check: may a possibly null user profile use the application?
 */
package de.priritor.reconfigure.privilege;

import com.atlassian.sal.api.user.UserProfile;

import javax.annotation.Nullable;

public interface ApplicationPermissionChecker {
    boolean canUseApplication(@Nullable UserProfile userProfile);
}
