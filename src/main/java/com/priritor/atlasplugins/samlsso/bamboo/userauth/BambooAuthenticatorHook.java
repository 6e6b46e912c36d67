/*
 * Adapts the Seraph-based authenticator hook to Bamboo by supplying Bamboo's Crowd and user
 * services and the authenticator class names that the shared hook logic compares or installs.
 */
package com.priritor.atlasplugins.samlsso.bamboo.userauth;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.user.UserManager;
import com.priritor.atlasplugins.samlsso.auditlog.AuditLogService;
import com.priritor.atlasplugins.samlsso.userauth.SeraphAuthenticatorHook;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/** Logs users in and out through Bamboo's Seraph authenticator. */
@BambooComponent("authenticatorHook")
public class BambooAuthenticatorHook extends SeraphAuthenticatorHook {

	@Inject
	public BambooAuthenticatorHook(@BambooImport CrowdService crowdService,
			@BambooImport UserManager userManager, AuditLogService auditLogService) {
		super(crowdService, userManager, auditLogService);
	}

	@Override
	public boolean isCrowdAuthenticator() {
		// An exact class-name comparison on the configured authenticator; a null or differently
		// named authenticator yields false.
		return "com.atlassian.bamboo.user.authentication.BambooCrowdSSOAuthenticator".equals(getAuthenticatorClass());
	}

	@Override
	@Nonnull
	protected String getDenyPasswordAuthenticatorClass() {
		// The name is a plain string, so it must match the packaged authenticator class exactly.
		return "de.priritor.samlsso.authenticator.BambooDenyPasswordAuthenticator";
	}

	@Override
	@Nonnull
	protected String getNoSysadminDenyPasswordAuthenticatorClass() {
		// Variant of the password-denying authenticator whose name indicates it targets sysadmin
		// accounts.
		return "de.priritor.samlsso.authenticator.BambooDenyPasswordForSysadminsAuthenticator";
	}
}
