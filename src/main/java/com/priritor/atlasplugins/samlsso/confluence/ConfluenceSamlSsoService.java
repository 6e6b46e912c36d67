/*
 * Adapts the shared SAML SSO service to Confluence's URLs and login check. It supplies the
 * Confluence paths for the login page, the no-SSO login page and logout. It decides which incoming
 * requests are sent to the SSO servlet's logout endpoint and delegates the logged-in check to an
 * AuthenticatorHook. Building the login redirect stays in AbstractSamlSsoService, which receives
 * the Confluence login path from here.
 */
package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.AbstractSamlSsoService;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.cleanup.CleanupJobScheduler;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.idpselection.IdpByRequestHeaderSelector;
import com.priritor.atlasplugins.samlsso.servlet.InvalidUrlException;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Qualifier;

@ConfluenceComponent("samlSsoService")
@ExportAsService(SamlSsoService.class)
public class ConfluenceSamlSsoService extends AbstractSamlSsoService {
    /**
     * The superclass constructor is not given this hook; it is used only by isLoggedInUser.
     */
    private final AuthenticatorHook authenticatorHook;

    /**
     * The qualifiers select the beans registered as "pluginConfiguration" and
     * "clusterNotificator", the Confluence components of those names in this package.
     */
    @Inject
    public ConfluenceSamlSsoService(SAMLWrapper samlWrapper,
                                    @Qualifier("pluginConfiguration") RunningConfiguration pluginConfiguration,
                                    @ConfluenceImport ApplicationProperties applicationProperties,
                                    AuthenticatorHook authenticatorHook,
                                    @Qualifier("clusterNotificator") ClusterNotificator clusterNotificator,
                                    @ConfluenceImport TemplateRenderer templateRenderer,
                                    ResponseIDStore responseIdStore,
                                    AuthenticationTrackerRepository authenticationTrackerRepository,
                                    IdpByRequestHeaderSelector idpByRequestHeaderSelector,
                                    CleanupJobScheduler cleanupJobScheduler) {
        super(samlWrapper, pluginConfiguration, applicationProperties, clusterNotificator, templateRenderer,
            responseIdStore, authenticationTrackerRepository, idpByRequestHeaderSelector, cleanupJobScheduler);
        this.authenticatorHook = authenticatorHook;
    }

    @Override
    public String getRelativeNossoLoginPageUrl() {
        // Example: with a relative base URL of "/wiki" this yields "/wiki/login.action?nosso".
        return getRelativeBaseUrl() + getRelativeDefaultLoginPageUrl() + "?nosso";
    }

    @Override
    @Nonnull
    public String getLogoutUrl() {
        // Example: with a relative base URL of "/wiki" this yields "/wiki/logout.action".
        return getRelativeBaseUrl() + "/logout.action";
    }

    @Override
    protected String getRelativeDefaultLoginPageUrl() {
        // Both the no-SSO login URL and the login redirect are built from this path, so changing
        // it moves both.
        return "/login.action";
    }

    @Override
    @Nullable
    public String getRelativeRedirectUrlForLogout(@Nonnull HttpServletRequest request) {
        // The servlet path is compared without the base URL. Example: "/login.action" with
        // logout=true redirects to base + SSO_SERVLET_PATH + "/logout". The same path with no
        // logout parameter, or with "TRUE" (the comparison is case-sensitive), falls through and
        // returns null.
        final String servletPath = getPath(request);
        if(servletPath.equals(getRelativeDefaultLoginPageUrl())
            && request.getParameter("logout") != null && request.getParameter("logout").equals("true")) {
            return getRelativeBaseUrl() + SSO_SERVLET_PATH + "/logout";
        }
        // Any request to the Confluence logout action goes through SSO logout, whatever its
        // parameters are.
        if(servletPath.equals("/logout.action")) {
            return getRelativeBaseUrl() + SSO_SERVLET_PATH + "/logout";
        }
        // Null tells the caller that no logout redirect is needed for this request.
        return null;
    }

    @Override
    public boolean isLoggedInUser(@Nonnull HttpServletRequest httpServletRequest) {
        // The whole decision comes from the hook; this class adds no checks of its own.
        return authenticatorHook.isLoggedInUser(httpServletRequest);
    }

    @Override
    @Nullable
    public String getRelativeRedirectUrlForLogin(@Nonnull HttpServletRequest request)
            throws TimeoutExceededException, InvalidUrlException {
        // Passes the Confluence login page path to the superclass's two-argument overload, which
        // builds the redirect and may throw the declared exceptions.
        return getRelativeRedirectUrlForLogin(request, getRelativeDefaultLoginPageUrl());
    }

    /** Confluence is never a Jira Service Management. */
    @Override
    public boolean isJiraServiceDesk() {
        return false;
    }

    @Override
    public boolean isConfluence() {
        // Fixed to true, while isJiraServiceDesk is fixed to false, so shared code testing these
        // flags takes the Confluence branch.
        return true;
    }
}
