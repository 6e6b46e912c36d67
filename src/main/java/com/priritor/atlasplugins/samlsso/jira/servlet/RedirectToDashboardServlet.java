/*
 * Servlet that redirects to the Jira dashboard and carries over a numeric selectPageId parameter.
 * Both target paths are built once, at construction, from the relative base URL.
 */
package com.priritor.atlasplugins.samlsso.jira.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.servlet.BasicServlet;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectToDashboardServlet extends BasicServlet {
	private final String secureDashboardPath;
	private final String defaultDashboardPath;

	@Inject
	public RedirectToDashboardServlet(SamlSsoService samlSsoService, TemplateRenderer renderer) {
		super(samlSsoService, renderer);

		String relativeBaseUrl = samlSsoService.getRelativeBaseUrl();

		this.secureDashboardPath = relativeBaseUrl + "/secure/Dashboard.jspa";
		this.defaultDashboardPath = relativeBaseUrl + "/default.jsp";
	}

	@Override
	public void processRequest(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp) throws ServletException, IOException {
		String pageId = req.getParameter("selectPageId");
		String redirectUrl = buildRedirectUrl(pageId);

		// Stops browsers and proxies from reusing the redirect response.
		resp.setHeader("cache-control", "no-cache, no-store, must-revalidate");
		resp.sendRedirect(redirectUrl);
	}

	/**
	 * Null yields the plain dashboard. A value that parses as an int is written back in canonical
	 * form, so "007" becomes "?selectPageId=7". Anything else, such as "abc", " 5" or
	 * "99999999999" (beyond int range), falls back to default.jsp.
	 */
	private String buildRedirectUrl(String pageId) {
		if (pageId == null) {
			return secureDashboardPath;
		} else {
			try {
				int parsedPageId = Integer.parseInt(pageId);
				return secureDashboardPath + "?selectPageId=" + parsedPageId;
			} catch (NumberFormatException ex) {
				return defaultDashboardPath;
			}
		}
	}
}
