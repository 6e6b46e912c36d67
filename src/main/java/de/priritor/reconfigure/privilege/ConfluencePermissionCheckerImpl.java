package de.priritor.reconfigure.privilege;

import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.user.UserProfile;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;

@ConfluenceComponent
public class ConfluencePermissionCheckerImpl implements ApplicationPermissionChecker {
    private final UserAccessor userAccessor;
    private final ConfluenceAccessManager confluenceUserManager;

    @Inject
    public ConfluencePermissionCheckerImpl(@ConfluenceImport UserAccessor userAccessor, @ConfluenceImport ConfluenceAccessManager confluenceUserManager) {
        this.userAccessor = userAccessor;
        this.confluenceUserManager = confluenceUserManager;
    }

    /**
     * Returns true if the given user may use Confluence, false in any other case.
     *
     * @param userProfile User to check
     * @return true, if the given user may use confluence, false otherwise.
     */
    @Override
    public boolean canUseApplication(@Nullable UserProfile userProfile) {
        // A missing profile counts as no access, and the lookup by key below is skipped.
        if (userProfile == null) return false;
        final ConfluenceUser confluenceUser = this.userAccessor.getUserByKey(userProfile.getUserKey());

        // Only licensed access grants use. Being a known Confluence user is not enough.
        return confluenceUserManager.getUserAccessStatus(confluenceUser).hasLicensedAccess();
    }

}
