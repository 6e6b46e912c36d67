/*
 * Servlet filter that sends a Service Desk visit-portal request straight to that portal's own
 * page, but only when the licence is valid and RedirectServiceDeskUtil says the portal is
 * redirected. A request attribute ensures each request is inspected only once. The path has the
 * context path stripped and is then matched against a pattern that captures the numeric portal id.
 * All other requests, and all unlicensed ones, continue down the chain unchanged.
 */
package com.priritor.atlasplugins.samlsso.jira.servlet;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.priritor.atlasplugins.samlsso.jira.RedirectServiceDeskLoginToSsoFilter;

import de.priritor.commons.license.LicenseChecker;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

@JiraComponent
public class RedirectServiceDeskVisitPortalToSsoFilter implements Filter {
	/**
	 * Request attribute key built from RedirectServiceDeskLoginToSsoFilter's class name, so any
	 * code that sets this same key makes this filter pass the request straight through.
	 */
	private static final String ALREADY_FILTERED = RedirectServiceDeskLoginToSsoFilter.class.getName() + "_already_filtered";
	/**
	 * Used with matches(), so the whole path must fit; a trailing slash or an extra segment means
	 * no match and no redirect.
	 */
	private static final Pattern VISIT_PORTAL_PATTERN = Pattern.compile("/servicedesk/customer/portal/(\\d+)/user/visitportal");
	private final static Logger logger = LoggerFactory.getLogger(RedirectServiceDeskVisitPortalToSsoFilter.class);

	private final RedirectServiceDeskUtil redirectServicedeskUtil;
	private final LicenseChecker licenseChecker;

	@Inject
	public RedirectServiceDeskVisitPortalToSsoFilter(RedirectServiceDeskUtil redirectServicedeskUtil,
			LicenseChecker licenseChecker) {
		this.redirectServicedeskUtil = redirectServicedeskUtil;
		this.licenseChecker = licenseChecker;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// nothing to do
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		if (req.getAttribute(ALREADY_FILTERED) != null) {
			// don't filter multiple times
			chain.doFilter(req, res);
			return;
		} else {
			// Set before the licence check so a forwarded or re-dispatched request is not
			// inspected a second time.
			req.setAttribute(ALREADY_FILTERED, "yes");
		}

		if (!licenseChecker.checkLicense().isLicensed()) {
			logger.debug("No license found, not redirecting to SSO");
			chain.doFilter(req, res);
			return;
		}

		final HttpServletRequest request = (HttpServletRequest) req;
		final HttpServletResponse response = (HttpServletResponse) res;

		// Example: context "/jira" and URI "/jira/servicedesk/customer/portal/3/user/visitportal"
		// give portal id "3" and a redirect to "/jira/servicedesk/customer/portal/3".
		String requestUri = request.getRequestURI().substring(request.getContextPath().length());
		String portalId = null;
		
		Matcher matcher = VISIT_PORTAL_PATTERN.matcher(requestUri);
		if (matcher.matches()) {
			portalId = matcher.group(1);
		}

		if (portalId != null && redirectServicedeskUtil.shouldRedirect(portalId)) {
			// redirect a visit-portal page to the portal page itself
			String redirectTo = "/servicedesk/customer/portal/"+portalId;
			// After sending the redirect, the chain is not continued for this request.
			response.sendRedirect(request.getContextPath() + redirectTo);
		} else {
			chain.doFilter(req, res);
		}
	}

	@Override
	public void destroy() {
		// nothing to do
	}
}
