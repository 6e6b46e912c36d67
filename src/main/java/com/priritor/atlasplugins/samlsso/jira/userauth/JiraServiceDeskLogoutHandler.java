/*
 * Gives Jira Service Desk a logout handler that leaves request and response untouched. The public
 * logout is overridden without delegating, so whatever the base class's logout would do, including
 * any call into doLogout, does not run from here; the tracker gets a debug entry and nothing else
 * changes.
 */
package com.priritor.atlasplugins.samlsso.jira.userauth;

import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AbstractLogoutHander;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logout-Handler for Jira Service Desk; its logout only records the call in
 * the tracker.
 */
public class JiraServiceDeskLogoutHandler extends AbstractLogoutHander {
	private static final Logger logger = LoggerFactory.getLogger(JiraServiceDeskLogoutHandler.class);

	/**
	 * Takes the generic SamlSsoService and no authenticator hook, unlike the Jira logout handler.
	 */
	public JiraServiceDeskLogoutHandler(@Nonnull SamlSsoService samlssoService,
			RunningConfiguration pluginConfiguration) {
		super(samlssoService, pluginConfiguration);
	}

	/**
	 * Required by the abstract base; this class's logout() never calls it.
	 */
	@Override
	protected void doLogout(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
			@Nonnull AuthenticationTracker tracker) {
		// intentionally empty
	}

	/**
	 * Does nothing apart from adding a debug entry to the tracker
	 *
	 */
	@Override
	public void logout(@Nonnull final HttpServletRequest req, @Nonnull final HttpServletResponse resp,
			@Nonnull SAMLAuthenticationTracker tracker) {
		// The tracker entry is the only effect; the response gets no cookies, headers or redirect.
		tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG,
				"logout() on JiraServiceDeskLogoutHandler does nothing");
	}
}
