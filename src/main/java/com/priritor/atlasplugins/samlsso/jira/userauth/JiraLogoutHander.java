/*
 * Logs a user out of Jira after removing the Service Desk login cookies. doLogout adds two empty,
 * expired cookies, one under JiraLoginHandler's current cookie name and one under its unencoded
 * name, with the same path, HttpOnly and Secure settings used when setting the cookie, and then
 * hands over to the base class's hook-based logout.
 */
package com.priritor.atlasplugins.samlsso.jira.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.jira.JiraSamlSsoService;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHookBasedLogoutHandler;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;

@JiraComponent
@Primary()
public class JiraLogoutHander extends AuthenticatorHookBasedLogoutHandler {

	private static final Logger logger = LoggerFactory.getLogger(JiraLogoutHander.class);

	@Inject
	public JiraLogoutHander(final @Nonnull JiraSamlSsoService samlssoService,
			final @Nonnull RunningConfiguration pluginConfiguration,
			final @Nonnull AuthenticatorHook authenticatorHook) {
		super(samlssoService, pluginConfiguration, authenticatorHook);
	}

	@Override
	public void doLogout(final @Nonnull HttpServletRequest req, final @Nonnull HttpServletResponse resp,
			final @Nonnull AuthenticationTracker tracker) {
		logger.debug("Clearing Service Desk cookie");
		final Cookie clearCookieUnencode = new Cookie(JiraLoginHandler.SDCOOKIENAME_UNENCODED, "");
		// Max age 0 tells the browser to delete the cookie; the path must match the / used on
		// login, otherwise a different cookie would be addressed.
		clearCookieUnencode.setMaxAge(0);
		clearCookieUnencode.setPath("/");
		clearCookieUnencode.setHttpOnly(true);
		clearCookieUnencode.setSecure(samlSsoService.isHttps());
		resp.addCookie(clearCookieUnencode);

		// The name doLogin actually sets; expiring both names covers either cookie the browser may
		// still hold.
		final Cookie clearCookie = new Cookie(JiraLoginHandler.SDCOOKIENAME, "");
		clearCookie.setMaxAge(0);
		clearCookie.setPath("/");
		clearCookie.setHttpOnly(true);
		clearCookie.setSecure(samlSsoService.isHttps());
		resp.addCookie(clearCookie);

		// go on calling parent's doLogout method
		super.doLogout(req, resp, tracker);
	}
}
