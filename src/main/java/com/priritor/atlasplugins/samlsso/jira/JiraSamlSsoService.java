/*
 * Supplies the Jira-specific parts of the SSO service on top of AbstractSamlSsoService: Jira's
 * login page and logout path, the logged-in check through AuthenticatorHook and the Service Desk
 * check through JiraServiceDeskDetector. The constructor hands its shared collaborators to the
 * base class and keeps only these two for itself. The logout redirect is decided per request: it
 * is given only for Jira's own logout paths, and only when the session names an identity provider,
 * and it points to the plug-in's single logout.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.AbstractSamlSsoService;
import com.priritor.atlasplugins.samlsso.JiraServiceDeskDetector;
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
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Qualifier;

/** Jira's SSO service: login page {@code /login.jsp}, logout {@code /secure/Logout!default.jspa}. */
@JiraComponent("samlSsoService")
@ExportAsService(SamlSsoService.class)
public class JiraSamlSsoService extends AbstractSamlSsoService {

    /**
     * Answers isLoggedInUser; the check is left entirely to this hook.
     */
    private final AuthenticatorHook authenticatorHook;
    /**
     * Answers isJiraServiceDesk by plain delegation.
     */
    private final JiraServiceDeskDetector jiraServiceDeskDetector;

    /**
     * Injected by Spring; the two qualifiers pick the beans named pluginConfiguration and
     * clusterNotificator, and the parameters marked JiraImport come from the host application.
     */
    @Inject
    public JiraSamlSsoService(SAMLWrapper samlWrapper,
                              @Qualifier("pluginConfiguration") RunningConfiguration pluginConfiguration,
                              @JiraImport ApplicationProperties applicationProperties,
                              AuthenticatorHook authenticatorHook,
                              @Qualifier("clusterNotificator") ClusterNotificator clusterNotificator,
                              @JiraImport TemplateRenderer templateRenderer,
                              ResponseIDStore responseIdStore,
                              AuthenticationTrackerRepository authenticationTrackerRepository,
                              IdpByRequestHeaderSelector idpByRequestHeaderSelector,
                              CleanupJobScheduler cleanupJobScheduler,
                              JiraServiceDeskDetector jiraServiceDeskDetector) {
        super(samlWrapper, pluginConfiguration, applicationProperties, clusterNotificator, templateRenderer,
                responseIdStore, authenticationTrackerRepository, idpByRequestHeaderSelector, cleanupJobScheduler);
        this.authenticatorHook = authenticatorHook;
        this.jiraServiceDeskDetector = jiraServiceDeskDetector;
    }

    @Override
    protected String getRelativeDefaultLoginPageUrl() {
        return "/login.jsp";
    }

    @Nonnull
    @Override
    public String getLogoutUrl() {
        // Built on the relative base URL, so with a base of /jira the result is
        // /jira/secure/Logout!default.jspa.
        return getRelativeBaseUrl() + "/secure/Logout!default.jspa";
    }

    @Override
    public boolean isLoggedInUser(@Nonnull HttpServletRequest request) {
        return authenticatorHook.isLoggedInUser(request);
    }

    @Override
    public boolean isJiraServiceDesk() {
        return jiraServiceDeskDetector.isJiraServiceDesk();
    }

    @Nullable
    @Override
    public String getRelativeRedirectUrlForLogin(@Nonnull HttpServletRequest request) throws TimeoutExceededException, InvalidUrlException {
        // Passes Jira's /login.jsp as the default page to the base class's two-argument overload;
        // the result may be null.
        return getRelativeRedirectUrlForLogin(request, getRelativeDefaultLoginPageUrl());
    }

    /** Jira's logout of a session that came from SSO goes to the single logout (which then logs out of Jira). */
    @Nullable
    @Override
    public String getRelativeRedirectUrlForLogout(@Nonnull HttpServletRequest request) {
        String path = getPath(request);
        // Only Jira's logout action and /logout are taken over; any other path yields null.
        if (!"/secure/Logout!default.jspa".equals(path) && !"/logout".equals(path)) {
            return null;
        }
        // getSession(false) creates no session; with no session, or one without an
        // identityProvider attribute, null is returned and the logout stays with Jira.
        HttpSession session = request.getSession(false);
        if (session == null || session.getAttribute("identityProvider") == null) {
            return null;
        }
        // Example: a base of /jira gives /jira followed by SSO_SERVLET_PATH and /logout.
        return getRelativeBaseUrl() + SSO_SERVLET_PATH + "/logout";
    }
}
