package com.priritor.atlasplugins.samlsso;

import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.servlet.InvalidUrlException;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * The single sign-on service of a host product: its running configuration and the URLs of its SSO pages.
 */
public interface SamlSsoService {

    @Nonnull
    RunningConfiguration getRunningConfiguration();

    /** The absolute URL that starts a single sign-on, e.g. {@code <base>/plugins/servlet/samlsso}. */
    @Nonnull
    String getAbsoluteSsoURL();

    @Nonnull
    String getAbsoluteBaseUrl();

    /** The base URL's path, e.g. {@code /jira}; empty at the root. */
    @Nonnull
    String getRelativeBaseUrl();

    @Nonnull
    String getRelativeInitiateSSOUrl();

    /** The host's login page with SSO switched off (if the configuration allows it). */
    @Nonnull
    String getRelativeNossoLoginPageUrl();

    /** The plug-in's logged-out page. */
    @Nonnull
    String getRelativeLoggedOutPageUrl();

    /** The host's own logout URL. */
    @Nonnull
    String getLogoutUrl();

    /** Where a login ends: the checked relay state, else the tracker's original URL, else the default. */
    @Nonnull
    String getRedirectURL(@Nonnull HttpServletRequest req, @Nullable String relayState, @Nonnull AuthenticationTracker tracker);

    boolean isHttps();

    boolean isLoggedInUser(@Nonnull HttpServletRequest request);

    boolean isJiraServiceDesk();

    default boolean isConfluence() {
        return false;
    }

    default boolean isBamboo() {
        return false;
    }

    /** Where a request for the host's login page goes instead (the SSO start), or null to let it through. */
    @Nullable
    String getRelativeRedirectUrlForLogin(@Nonnull HttpServletRequest request) throws TimeoutExceededException, InvalidUrlException;

    /** Where a request for the host's logout goes instead (the SSO logout), or null to let it through. */
    @Nullable
    String getRelativeRedirectUrlForLogout(@Nonnull HttpServletRequest request);
}
