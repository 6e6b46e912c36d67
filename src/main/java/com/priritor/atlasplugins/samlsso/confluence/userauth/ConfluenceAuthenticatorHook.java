/*
 * Adapts the shared Seraph authenticator hook to Confluence. It hands Confluence's Crowd and user
 * services and the audit log to the base class, and it supplies the Confluence class names of two
 * deny-password authenticators. isCrowdAuthenticator compares the name from getAuthenticatorClass
 * exactly with Confluence's Crowd SSO authenticator class.
 */
package com.priritor.atlasplugins.samlsso.confluence.userauth;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.user.UserManager;
import com.priritor.atlasplugins.samlsso.auditlog.AuditLogService;
import com.priritor.atlasplugins.samlsso.userauth.SeraphAuthenticatorHook;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/** Logs users in and out through Confluence's Seraph authenticator. */
@ConfluenceComponent("authenticatorHook")
public class ConfluenceAuthenticatorHook extends SeraphAuthenticatorHook {

	@Inject
	public ConfluenceAuthenticatorHook(@ConfluenceImport CrowdService crowdService,
			@ConfluenceImport UserManager userManager, AuditLogService auditLogService) {
		super(crowdService, userManager, auditLogService);
	}

	@Override
	public boolean isCrowdAuthenticator() {
		// The literal is on the left, so a null class name gives false instead of an exception.
		return "com.atlassian.confluence.user.ConfluenceCrowdSSOAuthenticator".equals(getAuthenticatorClass());
	}

	@Override
	@Nonnull
	protected String getDenyPasswordAuthenticatorClass() {
		// Class names are given as strings, so they are matched and loaded by name, not checked at
		// compile time.
		return "de.priritor.samlsso.authenticator.ConfluenceDenyPasswordAuthenticator";
	}

	@Override
	@Nonnull
	protected String getNoSysadminDenyPasswordAuthenticatorClass() {
		return "de.priritor.samlsso.authenticator.ConfluenceDenyPasswordForSysadminsAuthenticator";
	}
}
