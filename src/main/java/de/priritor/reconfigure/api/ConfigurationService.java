package de.priritor.reconfigure.api;

import com.atlassian.sal.api.user.UserProfile;

import de.priritor.reconfigure.PrivilegeChecker;

import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * A plug-in's configuration as the configuration back end serves it: who may read and change which part of it
 * (by UI path), and its analytics.
 */
public interface ConfigurationService<C extends Configuration> {

    Predicate<UserProfile> getRequiredPrivilege(PrivilegeChecker.PrivilegeFactory privilegeFactory, PrivilegeChecker.AccessMode accessMode, @Nullable String uiPath);

    boolean isWebSudoRequired(PrivilegeChecker.AccessMode accessMode, HttpServletRequest request, UserProfile userProfile, @Nullable String uiPath);

    /**
     * @return the consent level saved: 0 for the default, below 0 for none
     */
    int getAnalyticsConsentLevel() throws ConfigurationLoadFailedException;

    String getPluginFamily();

    Map<String, Object> getAnalyticsData(int consentLevel);
}
