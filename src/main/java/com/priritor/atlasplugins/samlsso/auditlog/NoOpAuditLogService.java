/*
 * Accepts both audit calls and discards them. DelegatingAuditLogService falls back to it when the
 * host audit API or its AuditService is unavailable.
 */
package com.priritor.atlasplugins.samlsso.auditlog;

import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NoOpAuditLogService implements AuditLogService {

	@Override
	public void logConfigurationUpdate(@Nonnull ConfigurationData oldConfig, @Nonnull ConfigurationData newConfig) {
		// Nothing happening here.
	}

	@Override
	public void logLogout(@Nullable String username) {
		// Nothing happening here.
	}
}
