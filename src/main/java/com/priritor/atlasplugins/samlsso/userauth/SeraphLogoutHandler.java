/*
 * Registers the hook-based logout handler as a Confluence and Bamboo component, so the injected
 * authenticator hook ends the Seraph session on SSO logout. It adds no behaviour of its own.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/** The logout handler of Confluence and Bamboo: the {@link AuthenticatorHook} ends the Seraph session. */
@ConfluenceComponent
@BambooComponent
public class SeraphLogoutHandler extends AuthenticatorHookBasedLogoutHandler {

	@Inject
	public SeraphLogoutHandler(@Nonnull SamlSsoService samlSsoService, @Nonnull RunningConfiguration pluginConfiguration,
			@Nonnull AuthenticatorHook authenticatorHook) {
		// All three dependencies pass straight to the parent, which keeps the hook and does the
		// logout.
		super(samlSsoService, pluginConfiguration, authenticatorHook);
	}
}
