/*
 * Decides for each request whether to redirect it to SSO. With a valid licence it first asks the
 * service for a logout target and then, if there is none, for a login target. A non-null target
 * ends the request with a redirect; otherwise the request goes down the chain unchanged.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends requests of the host's login page to SSO and its logout (unless logout redirection is off,
 * {@code NO_REDIRECTION}) to the single logout, as
 * {@link SamlSsoService#getRelativeRedirectUrlForLogin} and {@link SamlSsoService#getRelativeRedirectUrlForLogout}
 * say; lets everything through without a licence or when the decision fails.
 */
public class SsoRedirectFilter implements Filter {

	private static final Logger logger = LoggerFactory.getLogger(SsoRedirectFilter.class);
	private final SamlSsoService samlSsoService;
	private final LicenseChecker licenseChecker;

	@Inject
	public SsoRedirectFilter(SamlSsoService samlSsoService, LicenseChecker licenseChecker) {
		this.samlSsoService = samlSsoService;
		this.licenseChecker = licenseChecker;
	}

	@Override
	public void init(FilterConfig filterConfig) {
		// nothing to do
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		String target = null;
		// Without a licence the target stays null and the request passes.
		if (licenseChecker.checkLicense().isLicensed()) {
			try {
				// Logout is tried first, so a request that would yield both targets gets the
				// logout target; with NO_REDIRECTION only the login target is asked for.
				if (samlSsoService.getRunningConfiguration().getConfigurationData().overrideLoggedOutUrlMethod
						!= RunningConfiguration.OverrideLoggedOutUrlMethod.NO_REDIRECTION) {
					target = samlSsoService.getRelativeRedirectUrlForLogout(request);
				}
				if (target == null) {
					target = samlSsoService.getRelativeRedirectUrlForLogin(request);
				}
			} catch (TimeoutExceededException | InvalidUrlException e) {
				logger.warn("Not redirecting {} to SSO: {}", request.getRequestURI(), e.getMessage());
			}
		} else {
			logger.debug("No licence, not redirecting to SSO");
		}
		if (target != null) {
			logger.debug("Redirecting {} to {}", request.getRequestURI(), target);
			// The redirect is not cached, so a later change of configuration takes effect on the
			// next request.
			response.setHeader("cache-control", "no-cache, no-store, must-revalidate");
			response.sendRedirect(target);
		} else {
			chain.doFilter(req, res);
		}
	}

	@Override
	public void destroy() {
		// nothing to do
	}
}
