/*
 * Turns configuration changes and logouts into events for the host's AuditService. A configuration
 * update is diffed and filtered through the ignore and redact path patterns. It is audited only
 * when at least one changed value remains. A logout is audited only when a username is supplied.
 */
package com.priritor.atlasplugins.samlsso.auditlog;

import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.audit.entity.AuditResource;
import com.atlassian.audit.entity.AuditType;
import com.atlassian.audit.entity.ChangedValue;
import com.atlassian.audit.entity.CoverageArea;
import com.atlassian.audit.entity.CoverageLevel;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;

import de.priritor.commons.util.DiffUtil;
import de.priritor.usersync.auditlog.AuditLogUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewApiAuditLogService implements AuditLogService {

	private final static Logger logger = LoggerFactory.getLogger(NewApiAuditLogService.class);

	private final AuditService auditService;

	/**
	 * Regular-expression patterns with escaped slashes, matching status, timestamp and
	 * metadata-reload paths. They are passed to AuditLogUtil.toChangedValues as the paths to
	 * ignore.
	 */
	private final Collection<String> pathsToIgnore = Arrays.asList("\\/multiMetadataStatus\\/lastUpdated", "\\/multiMetadataStatus\\/lastUpdatedUTC", "\\/idpConfigurations\\/[0-9]+\\/lastMetadataReload", "\\/multiMetadataStatus");
	/**
	 * Pattern for the private key path, passed to AuditLogUtil.toChangedValues as the path to
	 * redact.
	 */
	private final Collection<String> pathsToRedact = Collections.singletonList("\\/privateKeyPEM");

	public NewApiAuditLogService(AuditService auditService) {
		this.auditService = auditService;
	}

	@Override
	public void logConfigurationUpdate(@Nonnull ConfigurationData oldConfig, @Nonnull ConfigurationData newConfig) {
		List<DiffUtil.Change> changes;
		try {
			changes = DiffUtil.diff(oldConfig, newConfig);
		} catch (Exception e) {
			// The configurations are not dumped here, they contain the private key.
			if (logger.isWarnEnabled()) {
				logger.warn("Failed to calculate diff", e);
			}
			// A failed diff is still recorded. It becomes a single change with an empty path that
			// carries the exception message, so the update leaves a trace in the audit log.
			changes = Collections.singletonList(new DiffUtil.Change("", "Calculating diff failed: " + e.getMessage(), null));
		}

		List<ChangedValue> changedValues = AuditLogUtil.toChangedValues(changes, pathsToIgnore, pathsToRedact);

		// If no change existed, or every change matched an ignore pattern, nothing is sent to the
		// audit service.
		if (changedValues.isEmpty()) {
			logger.debug("No changed detected");
			return;
		}

		AuditType auditType = AuditType.fromI18nKeys(CoverageArea.ECOSYSTEM, CoverageLevel.BASE, "SAML Single Sign On", "Config changed").build();
		AuditResource affectedObject = AuditResource.builder("Configuration", "Configuration").build();

		AuditEvent event = AuditEvent.builder(auditType)
				.affectedObject(affectedObject)
				.changedValues(changedValues)
				.build();

		auditService.audit(event);
	}

	@Override
	public void logLogout(@Nullable String username) {
		// Without a username there is no resource to attach the event to, so the call does
		// nothing.
		if (username == null) {
			logger.debug("No username provided, not logging logout event");
			return;
		}

		AuditType auditType = AuditType.fromI18nKeys(CoverageArea.SECURITY, CoverageLevel.FULL, "Authentication", "User logged out").build();
		AuditResource affectedObject = AuditResource.builder(username, username).build();

		AuditEvent event = AuditEvent.builder(auditType)
				.affectedObject(affectedObject)
				.build();

		auditService.audit(event);
	}

}
