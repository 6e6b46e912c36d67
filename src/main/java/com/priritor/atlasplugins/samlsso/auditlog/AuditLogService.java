/*
 * Contract for auditing SAML single sign-on activity: configuration changes as an old/new pair,
 * and logouts by optional username.
 */
package com.priritor.atlasplugins.samlsso.auditlog;

import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface AuditLogService {
	void logConfigurationUpdate(@Nonnull ConfigurationData oldData, @Nonnull ConfigurationData newData);
	void logLogout(@Nullable String username);
}
