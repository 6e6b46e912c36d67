/*
 * Builds the URLs of the SSO pages from the host's canonical base URL, picks where a finished
 * login redirects to, and decides whether a request for the host's login page is sent to SSO
 * instead. Subclasses supply the host's login page path. Every URL getter derives its value from
 * getAbsoluteBaseUrl at call time, so a changed base URL takes effect at once. The constructor
 * ties the running configuration to the cluster notificator, so the configuration is read again
 * whenever another node sends a message. Regex checks on user agents and destinations use the
 * configured timeout and may throw TimeoutExceededException to the caller.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.cleanup.CleanupJobScheduler;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.idpselection.IdpByRequestHeaderSelector;
import com.priritor.atlasplugins.samlsso.servlet.InvalidUrlException;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.commons.util.boundedregex.BoundedRegex;
import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The product-independent part of the {@link SamlSsoService}: the URLs of the SSO pages, the redirect target of a
 * login and the login-page redirect to SSO. The product names its login page and its logout.
 */
public abstract class AbstractSamlSsoService implements SamlSsoService {

    /**
     * Shared by all subclasses; logs cluster-triggered reloads and the skipped SSO redirects.
     */
    private static final Logger logger = LoggerFactory.getLogger(AbstractSamlSsoService.class);
    /**
     * Appended to the absolute base URL for the SSO start and to the relative base URL for the SSO
     * start and logged-out pages.
     */
    public static final String SSO_SERVLET_PATH = "/plugins/servlet/samlsso";

    protected final SAMLWrapper samlWrapper;
    protected final RunningConfiguration runningConfiguration;
    protected final ApplicationProperties applicationProperties;
    protected final ClusterNotificator clusterNotificator;
    protected final TemplateRenderer templateRenderer;
    protected final ResponseIDStore responseIdStore;
    protected final AuthenticationTrackerRepository authenticationTrackerRepository;
    protected final IdpByRequestHeaderSelector idpByRequestHeaderSelector;
    protected final CleanupJobScheduler cleanupJobScheduler;

    protected AbstractSamlSsoService(SAMLWrapper samlWrapper, RunningConfiguration runningConfiguration,
                                     ApplicationProperties applicationProperties, ClusterNotificator clusterNotificator,
                                     TemplateRenderer templateRenderer, ResponseIDStore responseIdStore,
                                     AuthenticationTrackerRepository authenticationTrackerRepository,
                                     IdpByRequestHeaderSelector idpByRequestHeaderSelector,
                                     CleanupJobScheduler cleanupJobScheduler) {
        this.samlWrapper = samlWrapper;
        this.runningConfiguration = runningConfiguration;
        this.applicationProperties = applicationProperties;
        this.clusterNotificator = clusterNotificator;
        this.templateRenderer = templateRenderer;
        this.responseIdStore = responseIdStore;
        this.authenticationTrackerRepository = authenticationTrackerRepository;
        this.idpByRequestHeaderSelector = idpByRequestHeaderSelector;
        this.cleanupJobScheduler = cleanupJobScheduler;
        // Hands the notificator to the configuration before the listener is added, so both use the
        // same notificator instance.
        runningConfiguration.setClusterNotificator(clusterNotificator);
        // The message content is only logged; any message from another node reloads the whole
        // configuration.
        clusterNotificator.addListener(message -> {
            logger.info("Message of another node: {}, reading the SSO configuration again", message);
            runningConfiguration.load();
        });
    }

    /** The host's login page, relative to the base URL, e.g. {@code /login.jsp}. */
    protected abstract String getRelativeDefaultLoginPageUrl();

    @Nonnull
    @Override
    public RunningConfiguration getRunningConfiguration() {
        return runningConfiguration;
    }

    @Nonnull
    @Override
    public String getAbsoluteBaseUrl() {
        return applicationProperties.getBaseUrl(UrlMode.CANONICAL);
    }

    @Nonnull
    @Override
    public String getRelativeBaseUrl() {
        // A base URL that cannot be parsed gives an empty path, as if the host ran at the root.
        HttpUrl url = HttpUrl.parse(getAbsoluteBaseUrl());
        String path = url == null ? "" : url.encodedPath();
        // Only one trailing slash is removed: a path of /jira/ becomes /jira, and a root path of /
        // becomes empty, so appending paths that start with a slash never doubles it.
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    @Nonnull
    @Override
    public String getAbsoluteSsoURL() {
        return getAbsoluteBaseUrl() + SSO_SERVLET_PATH;
    }

    @Nonnull
    @Override
    public String getRelativeInitiateSSOUrl() {
        return getRelativeBaseUrl() + SSO_SERVLET_PATH;
    }

    @Nonnull
    @Override
    public String getRelativeNossoLoginPageUrl() {
        // The nosso parameter only suppresses the redirect in getRelativeRedirectUrlForLogin while
        // the configuration enables nosso.
        return getRelativeBaseUrl() + getRelativeDefaultLoginPageUrl() + "?nosso";
    }

    @Nonnull
    @Override
    public String getRelativeLoggedOutPageUrl() {
        return getRelativeBaseUrl() + SSO_SERVLET_PATH + "/logout/loggedout";
    }

    @Override
    public boolean isHttps() {
        // A prefix test on the canonical base URL, not on the incoming request's scheme.
        return getAbsoluteBaseUrl().startsWith("https:");
    }

    @Nonnull
    @Override
    public String getRedirectURL(@Nonnull HttpServletRequest req, @Nullable String relayState, @Nonnull AuthenticationTracker tracker) {
        // A null, empty or whitespace-only relay state falls back to the URL the tracker recorded
        // when the login started.
        String target = relayState != null && !relayState.trim().isEmpty() ? relayState : tracker.getOriginalUrl();
        String configuredDefault = runningConfiguration.getConfigurationData().defaultRedirectUrl;
        // The configured default is trimmed and placed under the base path; with base /jira and a
        // default of " /secure/Dashboard.jspa " this gives /jira/secure/Dashboard.jspa, and with
        // no default it gives /jira/.
        String defaultUrl = getRelativeBaseUrl() + (configuredDefault == null || configuredDefault.trim().isEmpty() ? "/" : configuredDefault.trim());
        String redirectUrl = RedirectChecker.getRedirectURL(Collections.emptyList(), false, getAbsoluteBaseUrl(),
                getRelativeBaseUrl(), target, defaultUrl, tracker);
        // The chosen URL is stored on the tracker before it is returned, so the tracker keeps the
        // final target of this login.
        tracker.setFullRedirectUrl(redirectUrl);
        return redirectUrl;
    }

    /**
     * The SSO start for a request of the login page, or null to show the page: only with the redirection on, not
     * with {@code nosso} (if allowed), nor for a non-SSO user agent, nor for a logged-in user; a destination
     * ({@code os_destination}) of the enforced-SSO list always goes to SSO, one of the non-SSO list never.
     */
    @Nullable
    protected String getRelativeRedirectUrlForLogin(@Nonnull HttpServletRequest request, @Nonnull String defaultLoginPage)
            throws TimeoutExceededException, InvalidUrlException {
        // Requests for any path other than the login page, or with the redirection switched off,
        // pass through unchanged.
        if (!runningConfiguration.isRedirectToSso() || !defaultLoginPage.equals(getPath(request))) {
            return null;
        }
        if (request.getParameter("nosso") != null && runningConfiguration.isNossoEnabled()) {
            return null;
        }
        ConfigurationData data = runningConfiguration.getConfigurationData();
        long timeout = runningConfiguration.getRegexTimeout();
        String userAgent = request.getHeader("User-Agent");
        // A missing User-Agent header never matches, so such requests go on to the remaining
        // checks.
        if (userAgent != null && matchesAny(data.nonSsoUserAgents, userAgent, timeout)) {
            logger.debug("User agent {} is not sent to SSO", userAgent);
            return null;
        }
        if (isLoggedInUser(request)) {
            return null;
        }
        String destination = request.getParameter("os_destination");
        if (destination != null && HttpUrl.parse("http://localhost" + (destination.startsWith("/") ? "" : "/") + destination) == null) {
            throw new InvalidUrlException("The destination " + destination + " is no valid URL");
        }
        // The enforced-SSO list takes precedence: a destination matching both lists still goes to
        // SSO.
        if (destination != null && !matchesAny(data.enforceSsoDestinations, destination, timeout)
                && matchesAny(data.nonSsoDestinations, destination, timeout)) {
            logger.debug("Destination {} is not sent to SSO", destination);
            return null;
        }
        // The destination is URL-encoded in UTF-8, so /browse/ABC-1 with base /jira gives
        // /jira/plugins/servlet/samlsso?redirectTo=%2Fbrowse%2FABC-1.
        return getRelativeInitiateSSOUrl()
                + (destination == null ? "" : "?redirectTo=" + URLEncoder.encode(destination, StandardCharsets.UTF_8));
    }

    /** The request's path below the context, e.g. {@code /login.jsp}. */
    @Nonnull
    protected static String getPath(@Nonnull HttpServletRequest request) {
        String uri = request.getRequestURI();
        String context = request.getContextPath();
        // With context /jira, the URI /jira/login.jsp yields /login.jsp; a null context, or a URI
        // outside it, is returned whole.
        return context != null && uri.startsWith(context) ? uri.substring(context.length()) : uri;
    }

    private static boolean matchesAny(@Nullable List<String> regexes, @Nonnull String input, long timeout)
            throws TimeoutExceededException {
        // A null list matches nothing, and null or empty entries are skipped rather than treated
        // as match-all patterns.
        if (regexes != null) {
            for (String regex : regexes) {
                // Returns on the first match; a pattern that exceeds the timeout throws, and the
                // list entries after it are not tried.
                if (regex != null && !regex.isEmpty() && BoundedRegex.matches(regex, input, timeout)) {
                    return true;
                }
            }
        }
        return false;
    }
}
