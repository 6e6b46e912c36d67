/*
 * Adapts the shared SAML SSO service to Bamboo's login and logout pages and exports it as the
 * SamlSsoService service. Login redirects target Bamboo's login action, whose path depends on the
 * running Bamboo major version. Logout redirects go to the SSO servlet, but only for Bamboo's own
 * logout actions. Login state comes from the injected AuthenticatorHook, and the no-SSO login URL
 * appends the nosso flag to the default login page.
 */
package com.priritor.atlasplugins.samlsso.bamboo;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.AbstractSamlSsoService;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.cleanup.CleanupJobScheduler;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.idpselection.IdpByRequestHeaderSelector;
import com.priritor.atlasplugins.samlsso.servlet.InvalidUrlException;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorHook;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Implementation of the SamlSsoService interface for Bamboo.
 */
@ExportAsService(value = {SamlSsoService.class})
@BambooComponent(value = "samlSsoService")
public class BambooSamlSsoService extends AbstractSamlSsoService {
	private static final Logger logger = LoggerFactory.getLogger(BambooSamlSsoService.class);
	private final AuthenticatorHook authenticatorHook;

	@Inject
	public BambooSamlSsoService(
			SAMLWrapper samlWrapper,
			@Qualifier(value = "pluginConfiguration") RunningConfiguration pluginConfiguration,
			@BambooImport ApplicationProperties applicationProperties,
			AuthenticatorHook authenticatorHook,
			ClusterNotificator clusterNotificator,
			@BambooImport TemplateRenderer templateRenderer,
			ResponseIDStore responseIdStore,
			AuthenticationTrackerRepository trackerRepository,
			IdpByRequestHeaderSelector idpByRequestHeaderSelector,
			CleanupJobScheduler cleanupJobScheduler) {
		super(samlWrapper, pluginConfiguration, applicationProperties, clusterNotificator, templateRenderer, responseIdStore, trackerRepository, idpByRequestHeaderSelector, cleanupJobScheduler);
		this.authenticatorHook = authenticatorHook;
	}

	@Override
	protected String getRelativeDefaultLoginPageUrl() {
		// The login path depends on the major version. Versions 5 and below use
		// userlogin!default.action, 6 through 9 use userlogin!doDefault.action, and 10 or later
		// use userlogin.action. For example, major version 9 falls through the first check and
		// picks doDefault.
		int majorVersion = Utils.readMajorVersionNumber(applicationProperties.getVersion());
		logger.trace("Bamboo major version: {}", majorVersion);
		if (majorVersion <= 5) {
			return "/userlogin!default.action";
		}
		//Bamboo removed the default parameter after version 9.
		else if (majorVersion < 10) {
			return "/userlogin!doDefault.action";
		}
		return "/userlogin.action";
	}

	@Override
	public String getRelativeNossoLoginPageUrl() {
		// Joins the base URL, the version-specific login page and the nosso query flag. For
		// example, a base of /bamboo on major version 10 gives /bamboo/userlogin.action?nosso.
		return getRelativeBaseUrl() + getRelativeDefaultLoginPageUrl() + "?nosso";
	}

	@Override
	public String getRelativeRedirectUrlForLogin(@Nonnull HttpServletRequest request) throws TimeoutExceededException, InvalidUrlException {
		// Delegates to the superclass, giving it this product's version-dependent login page as
		// the default target.
		return super.getRelativeRedirectUrlForLogin(request, getRelativeDefaultLoginPageUrl());
	}

	@Override
	public String getRelativeRedirectUrlForLogout(@Nonnull HttpServletRequest request) {
		String servletPath = getPath(request);
		// Only Bamboo's two logout actions are intercepted; for any other servlet path this method
		// returns null.
		if (!servletPath.equals("/userLogout.action") && !servletPath.equals("/logout.action")) {
			return null;
		}
		// Sends the logout through the plugin's SSO servlet at its /logout path under the base
		// URL.
		return getRelativeBaseUrl() + SSO_SERVLET_PATH + "/logout";
	}

	@Override
	public boolean isLoggedInUser(@Nonnull HttpServletRequest httpServletRequest) {
		// Login state is decided by the injected authenticator hook.
		return authenticatorHook.isLoggedInUser(httpServletRequest);
	}

	@Override
	@Nonnull
	public String getLogoutUrl() {
		// Points at Bamboo's own logout action, which getRelativeRedirectUrlForLogout in turn
		// redirects to the SSO servlet.
		return getRelativeBaseUrl() + "/userLogout.action";
	}

	/** Bamboo is never a Jira Service Management. */
	@Override
	public boolean isJiraServiceDesk() {
		return false;
	}

	@Override
	public boolean isBamboo() {
		return true;
	}
}
