/*
 * Resets the stored OAuth authorization of one connector when a system administrator opens this
 * endpoint. The connector comes from the connectorId request parameter. If it supports the OAuth
 * flow, its authorization is reset and a success page is rendered. Every failure becomes an error
 * page with a matching status code.
 */
package de.priritor.usersync.impl.oauth;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.oauth.OAuthFlow;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ResetOauthServlet extends AbstractOAuthServlet {

    private static final Logger logger = LoggerFactory.getLogger(ResetOauthServlet.class);
    private final PrivilegeChecker privilegeChecker;
    private final ConnectorService connectorService;

    @Inject
    public ResetOauthServlet(PrivilegeChecker privilegeChecker, ConnectorService connectorService,
                             @ComponentImport TemplateRenderer templateRenderer) {
        super(templateRenderer, "/resetOauthAuthorization.vm");
        this.privilegeChecker = privilegeChecker;
        this.connectorService = connectorService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        // Set before any check, so error pages are not cached either.
        resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        try {
            // Unlike the authorization callback, the privilege check comes before any parameter is
            // read, so a non-administrator gets 403 even when connectorId is missing.
            privilegeChecker.checkSysAdmin(req);
        } catch (InsufficientUserPrivilegeException e) {
            renderErrorPage(HttpServletResponse.SC_FORBIDDEN, "You don't have the required privileges to do this operation.", resp);
            return;
        }
        String connectorId = req.getParameter("connectorId");

        if (connectorId == null) {
            renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "connectorId is missing", resp);
            return;
        }

        try {
            Connector<?> loadedConnector = connectorService.getConnectorByUniqueId(connectorId).getConnector();
            // Any connector that does not implement OAuthFlow is rejected with 400, and nothing is
            // reset.
            if (!(loadedConnector instanceof OAuthFlow)) {
                renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "Connector is no OAuthConnector", resp);
            } else {
                OAuthFlow connector = (OAuthFlow) loadedConnector;
                // Runs before the success page is rendered; if it throws, this method writes no
                // page.
                connector.resetAuthorization();
                renderPage(HttpServletResponse.SC_OK, true, "Authorization was successfully reset. Please close this window and reload the connector page.", resp);
            }
        } catch (ConnectorNotFoundException e) {
            // Same status mapping as the callback: an unknown id is a 400, while factory and
            // configuration failures are 500s logged with their stack trace.
            renderErrorPage(HttpServletResponse.SC_BAD_REQUEST, "Connector was not found", resp);
        } catch (ConnectorFactoryNotAvailableException e) {
            logger.warn("Connector Factory is not available", e);
            renderErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Connector Factory not available", resp);
        } catch (ConfigurationFailedException e) {
            logger.warn("Connector Configuration failed", e);
            renderErrorPage(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Connector Configuration failed", resp);
        }
    }
}
