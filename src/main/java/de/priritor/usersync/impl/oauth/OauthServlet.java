/*
 * Handles the redirect that completes an OAuth authorization-code login for a connector. The state
 * parameter names the connector by its unique id, and the code parameter carries the authorization
 * code. After a sysadmin check, the connector is loaded, checked to support the authorization-code
 * flow, and asked to exchange the code for an access token. Each failure becomes an error page
 * with a status code; only a successful exchange renders the success page.
 */
package de.priritor.usersync.impl.oauth;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.oauth.OAuthAuthorizationCodeFlow;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OauthServlet extends AbstractOAuthServlet {

    private static final Logger logger = LoggerFactory.getLogger(OauthServlet.class);
    private final PrivilegeChecker privilegeChecker;
    private final ConnectorService connectorService;

    @Inject
    public OauthServlet(PrivilegeChecker privilegeChecker, ConnectorService connectorService, @ComponentImport TemplateRenderer templateRenderer) {
        // The template path goes to the base class together with the renderer; the page-rendering
        // calls below are inherited from it.
        super(templateRenderer, "/oauthAuthorization.vm");
        this.privilegeChecker = privilegeChecker;
        this.connectorService = connectorService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        // Set first, so every response, error pages included, tells browsers and proxies not to
        // cache it.
        resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        String code = req.getParameter("code");
        String state = req.getParameter("state");

        // Checked before the privilege check, so a request without state gets 400 even from a user
        // who is not a system administrator.
        if (state == null) {
            renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "state-parameter is missing", resp);
            return;
        }
        try {
            privilegeChecker.checkSysAdmin(req);
        } catch (InsufficientUserPrivilegeException e) {
            renderErrorPage(HttpServletResponse.SC_FORBIDDEN, "You don't have the required privileges to do this operation.", resp);
            return;
        }

        try {
            Connector<?> connector = connectorService.getConnectorByUniqueId(state).getConnector();
            if (!(connector instanceof OAuthAuthorizationCodeFlow)) {
                renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "Connector is no AuthorizationCodeConnector", resp);
            } else if (code == null) {
                renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "Parameter code is missing in request", resp);
            } else {
                OAuthAuthorizationCodeFlow oAuthAuthorizationCodeFlow = (OAuthAuthorizationCodeFlow) connector;
                oAuthAuthorizationCodeFlow.requestAccessToken(code);
                renderPage(HttpServletResponse.SC_OK, true, "Authorization was successful. Please close this window, return to the connector configuration page, and close the modal to proceed with synchronization.", resp);
            }
        } catch (ConnectorNotFoundException e) {
            renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "Connector was not found", resp);
        } catch (ConnectorFactoryNotAvailableException e) {
            logger.warn("Connector Factory is not available", e);
            renderErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Connector Factory not available", resp);
        } catch (ConfigurationFailedException e) {
            logger.warn("Connector Configuration failed", e);
            renderErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Connector Configuration failed", resp);
        } catch (AccessTokenException e) {
            // The exception message is shown on the page but not logged.
            renderErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to request access token: " + e.getMessage(), resp);
        }
    }
}
