/*
 * Answers GET requests with an HTTP redirect to the user sync page under the SAML SSO plugin
 * servlet path, built from the application's relative canonical base URL; a failed redirect is
 * only logged.
 */
package de.priritor.usersync.impl;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedirectToNewUserSyncUIServlet extends HttpServlet
{
    private static final Logger logger = LoggerFactory.getLogger(RedirectToNewUserSyncUIServlet.class);

    private final ApplicationProperties applicationProperties;

    @Inject
    public RedirectToNewUserSyncUIServlet(@ComponentImport final ApplicationProperties applicationProperties)
    {
        this.applicationProperties = applicationProperties;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
    {
        // RELATIVE_CANONICAL gives a path without scheme and host, so an empty context path yields
        // just /plugins/servlet/samlsso/usersync.
        try
        {
            // @TODO Is this really the correct way to create a relative URL for the SAML plugin
            resp.sendRedirect(this.applicationProperties.getBaseUrl(UrlMode.RELATIVE_CANONICAL) + "/plugins/servlet/samlsso/usersync");
        }
        catch (IOException e)
        {
            // Only the exception message is logged, without the stack trace, and the IOException
            // is not rethrown.
            logger.error("Redirect to new UserSync failed because of \n {}", e.getMessage());
        }

    }

}
