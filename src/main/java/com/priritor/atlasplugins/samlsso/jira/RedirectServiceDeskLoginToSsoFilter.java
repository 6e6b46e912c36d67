/*
 * Servlet filter that turns a Service Desk customer portal login into an SSO login. A request
 * attribute makes sure each request runs the checks at most once. The license, the nosso override
 * and the portal's redirect setting can each let the request through unchanged. Otherwise the
 * portal id is taken from the destination parameter, and the browser is sent to the SSO start URL
 * with a redirectTo that leads back into the portal.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.jira.servlet.RedirectServiceDeskUtil;

import de.priritor.commons.license.LicenseChecker;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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

/**
 * Sends the Service Desk portal's login page ({@code /servicedesk/customer/user/login?destination=portal/<id>...})
 * to SSO if licensed, not {@code nosso} (where allowed) and the portal is to be redirected; the login then returns
 * to the destination in the portal.
 */
@JiraComponent
public class RedirectServiceDeskLoginToSsoFilter implements Filter {

	private static final Logger logger = LoggerFactory.getLogger(RedirectServiceDeskLoginToSsoFilter.class);
	/**
	 * Request attribute marking a request as already handled, so a second pass of the same request
	 * through this filter goes straight down the chain.
	 */
	private static final String ALREADY_FILTERED = RedirectServiceDeskLoginToSsoFilter.class.getName() + "_already_filtered";
	/**
	 * Must match the whole destination: portal/7/create and portals/12 give 7 and 12, while
	 * portals alone or any other value gives no id.
	 */
	private static final Pattern PORTAL_PATTERN = Pattern.compile("portals?/(\\d+).*");

	private final RedirectServiceDeskUtil redirectServiceDeskUtil;
	private final LicenseChecker licenseChecker;
	private final SamlSsoService samlSsoService;
	private final RunningConfiguration pluginConfiguration;

	@Inject
	public RedirectServiceDeskLoginToSsoFilter(RedirectServiceDeskUtil redirectServiceDeskUtil, LicenseChecker licenseChecker,
			SamlSsoService samlSsoService) {
		this.redirectServiceDeskUtil = redirectServiceDeskUtil;
		this.licenseChecker = licenseChecker;
		this.samlSsoService = samlSsoService;
		// Read once here, so the filter keeps the configuration object it got at construction.
		this.pluginConfiguration = samlSsoService.getRunningConfiguration();
	}

	@Override
	public void init(FilterConfig filterConfig) {
		// nothing to do
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		if (req.getAttribute(ALREADY_FILTERED) != null) {
			chain.doFilter(req, res);
			return;
		}
		// Set before any check, so even requests let through below are not checked again.
		req.setAttribute(ALREADY_FILTERED, "yes");
		if (!licenseChecker.checkLicense().isLicensed()) {
			logger.debug("No license found, not redirecting to SSO");
			chain.doFilter(req, res);
			return;
		}
		HttpServletRequest request = (HttpServletRequest) req;
		// The nosso parameter counts only when the configuration enables it; otherwise it is
		// ignored and the login still goes to SSO.
		if (request.getParameter("nosso") != null && pluginConfiguration.isNossoEnabled()) {
			chain.doFilter(req, res);
			return;
		}
		String destination = request.getParameter("destination");
		String portalId = null;
		if (destination != null) {
			Matcher matcher = PORTAL_PATTERN.matcher(destination);
			portalId = matcher.matches() ? matcher.group(1) : null;
		}
		// portalId is null when there is no destination or it does not match;
		// RedirectServiceDeskUtil decides that case too.
		if (!redirectServiceDeskUtil.shouldRedirect(portalId)) {
			chain.doFilter(req, res);
			return;
		}
		// Example: destination portal/7 gives /servicedesk/customer/portal/7, and no destination
		// gives /servicedesk/customer/portals; a destination that did not match is still used as
		// it is.
		String redirectTo = "/servicedesk/customer/" + (destination == null ? "portals" : destination);
		// The whole path is URL-encoded, so /servicedesk/customer/portal/7 travels as
		// %2Fservicedesk%2Fcustomer%2Fportal%2F7.
		String target = samlSsoService.getRelativeInitiateSSOUrl() + "?redirectTo=" + URLEncoder.encode(redirectTo, StandardCharsets.UTF_8);
		logger.debug("Redirecting the portal login to {}", target);
		HttpServletResponse response = (HttpServletResponse) res;
		response.setHeader("cache-control", "no-cache, no-store, must-revalidate");
		// The chain is not continued, so Service Desk's own login page is not rendered for this
		// request.
		response.sendRedirect(target);
	}

	@Override
	public void destroy() {
		// nothing to do
	}
}
