package com.priritor.atlasplugins.samlsso.userauth;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import javax.annotation.Nonnull;

/**
 * Tells users created by the old SAML plug-in (which marked them) from others, so that their logins can be taken
 * over; the product knows where the mark is.
 */
public abstract class AbstractSamlUserMigrator {

	protected final AtlasUserAdapter atlasUserAdapter;

	protected AbstractSamlUserMigrator(AtlasUserAdapter atlasUserAdapter) {
		this.atlasUserAdapter = atlasUserAdapter;
	}

	/** Whether the old SAML plug-in created the user. */
	public abstract boolean isLegacySamlUser(@Nonnull String userid);
}
