/*
 * Decides once, at construction, which audit log implementation receives every call, then passes
 * both methods straight through to it. If the host supports the audit log API and an AuditService
 * component can be located, events go to NewApiAuditLogService. Otherwise a no-op implementation
 * discards them, so callers never need to check whether auditing is available.
 */
package com.priritor.atlasplugins.samlsso.auditlog;

import com.atlassian.audit.api.AuditService;
import com.atlassian.sal.api.component.ComponentLocator;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.usersync.auditlog.AuditLogUtil;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DelegatingAuditLogService implements AuditLogService {

	private final static Logger logger = LoggerFactory.getLogger(DelegatingAuditLogService.class);

	/**
	 * Set on every constructor branch and fixed for the lifetime of this bean.
	 */
	private final AuditLogService delegate;

	@Inject
	public DelegatingAuditLogService(@Nonnull AtlasCompatApiFactory atlasCompatApiFactory) {
		if (AuditLogUtil.supportsAuditLogApi(atlasCompatApiFactory)) {
			AuditService auditService = ComponentLocator.getComponent(AuditService.class);
			// The API can be reported as supported and still fail to resolve as a component, so
			// this logs an error and degrades to the no-op implementation rather than failing
			// construction.
			if (auditService == null) {
				logger.error("Failed to load AuditService.class, falling back to NoOp-Implementation!");
				delegate = new NoOpAuditLogService();
			} else {
				delegate = new NewApiAuditLogService(auditService);
			}
		} else {
			delegate = new NoOpAuditLogService();
		}
	}

	@Override
	public void logConfigurationUpdate(final @Nonnull ConfigurationData oldConfig, final @Nonnull ConfigurationData newConfig) {
		delegate.logConfigurationUpdate(oldConfig,  newConfig);
	}

	@Override
	public void logLogout(@Nullable String username) {
		delegate.logLogout(username);
	}
}
