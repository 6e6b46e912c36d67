/*
 * Base for SAML logout handlers. logout writes the user and tracker to a dedicated debug logger
 * and hands the request to the subclass's doLogout. showLoggedOutPage then chooses where the
 * browser goes, and isLoggedInUser defers to SamlSsoService.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.LogoutHandler;
import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLogoutHander implements LogoutHandler
{

	protected final SamlSsoService samlSsoService;
	protected final RunningConfiguration pluginConfiguration;
	/**
	 * A named logger not tied to this class, so its debug output can be switched on separately
	 * from the package's other logging.
	 */
	private static final Logger customLoginLogger = LoggerFactory.getLogger("com.priritor.atlasplugins.samlsso.userauth.CustomLoginLogger");

	protected AbstractLogoutHander(@Nonnull final SamlSsoService samlSsoService, @Nonnull final RunningConfiguration pluginConfiguration)
	{
		this.samlSsoService = samlSsoService;
		this.pluginConfiguration = pluginConfiguration;
	}

	protected abstract void doLogout(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull AuthenticationTracker tracker)
			throws LogoutHandlerException, IOException;

	@Override
	public void logout(@Nonnull HttpServletRequest req,
			@Nonnull HttpServletResponse resp,
			@Nonnull SAMLAuthenticationTracker tracker)
			throws LogoutHandlerException, IOException
	{
		// The guard skips reading the user and tracker ids when debug output is off.
		if (customLoginLogger.isDebugEnabled())
		{
			customLoginLogger.debug("Triggering SSO logout for user: {} tracker={}",
					tracker.getUserId(),
					tracker.getTrackerId());
		}
		// The cast expects this plugin's AuthenticationTracker; another tracker type fails with
		// ClassCastException before doLogout runs.
		doLogout(req, resp, (AuthenticationTracker) tracker);
	}

	/**
	 * Redirects to the logout URL from the plugin configuration, or to the logged-out page
	 * if the logged-out URL method is not URL or no logout URL is configured.
 	 */
	@Override
	public void showLoggedOutPage(@Nonnull final HttpServletRequest req,
			@Nonnull final HttpServletResponse resp,
			@Nonnull SAMLAuthenticationTracker tracker)
			throws ServletException, IOException
	{
		// Any method other than URL yields null here, so a configured logout URL is ignored unless
		// the URL method is chosen.
		final String logoutUrl = pluginConfiguration.getConfigurationData().overrideLoggedOutUrlMethod
				== RunningConfiguration.OverrideLoggedOutUrlMethod.URL ? pluginConfiguration.getLogoutUrl() : null;

		// Null, empty and whitespace-only URLs all fall back to the built-in logged-out page,
		// which receives the tracker id as its t parameter.
		if (logoutUrl == null || logoutUrl.trim().isEmpty())
		{
			// The same no-cache header is set in both branches before redirecting, so neither
			// redirect target is stored by the browser.
			resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
			resp.sendRedirect(samlSsoService.getRelativeLoggedOutPageUrl() + "?t=" + tracker.getTrackerId());
		}
		else
		{
			resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
			resp.sendRedirect(logoutUrl);
		}
	}

	public boolean isLoggedInUser(@Nonnull final HttpServletRequest request)
	{
		return samlSsoService.isLoggedInUser(request);
	}
}
