/*
 * Runs user synchronizations from configured connectors into directories, syncs single users, and
 * collects analytics about connector configurations. A full sync takes two steps: sync(uid,
 * simulate, runOnThisNode) creates a SyncStatus and schedules a one-time job whose parameters
 * carry the connector UID and status id. sync(uid, statusId) then reloads that status, checks the
 * connector and directory, and hands off to reallySyncAfterPreparationsAndChecks, which blocks
 * while the connector syncs. The SyncStatus is the shared record across these steps: checks write
 * messages to it, fail() closes it as FAILED and DONE, and the audit log reads it at start and
 * end. Single-user sync runs similar checks but returns a result object instead of failing a
 * status.
 */
package de.priritor.usersync.impl;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.license.LicenseStatus;
import de.priritor.commons.task.api.Task;
import de.priritor.reconfigure.Utils;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.frontend.AttributeMappingTemplateMap;
import de.priritor.retransform.frontend.AttributeMappingUtils;
import de.priritor.retransform.frontend.TargetTypeMap;
import de.priritor.usersync.api.ConfluenceReadOnlyModeDetector;
import de.priritor.usersync.api.ConnectorAndValidationResult;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.LabelValue;
import de.priritor.usersync.api.LinchpinEventSender;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncFunctionFactory;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.api.UserSyncService;
import de.priritor.usersync.api.exception.SyncAlreadyRunningException;
import de.priritor.usersync.api.exception.SyncCanceledException;
import de.priritor.usersync.auditlog.UserSyncAuditLogService;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.external.api.model.ExternalSyncSingleUserResult;
import de.priritor.usersync.external.api.service.ExternalUserSyncService;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;
import de.priritor.usersync.spi.ProfilePictureCapableConnectorConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exported under both the internal and the external service interface, so the identifier-and-UID
 * overload of syncSingleUser is reachable through the external API.
 */
@Named
@ExportAsService({UserSyncService.class, ExternalUserSyncService.class})
public class UserSyncServiceImpl implements UserSyncService
{

	private static final Logger logger = LoggerFactory.getLogger(UserSyncServiceImpl.class);
	// Separate named loggers let start/stop messages and external API traffic be configured apart
	// from the class logger.
	private static final Logger startStopLogger = LoggerFactory.getLogger("de.priritor.usersync.startstop");
	private static final Logger externalApiLogger = LoggerFactory.getLogger("de.priritor.usersync.external.api");

	private final ConnectorService connectorService;
	private final SyncFunctionFactory syncFunctionFactory;
	private final SyncStatusRepository syncStatusRepository;
	private final DirectoryAdapter directoryAdapter;
	private final LicenseChecker licenseChecker;
	private final SchedulerService schedulerService;
	private final ConfluenceReadOnlyModeDetector confluenceReadOnlyModeDetector;
	private final LinchpinEventSender linchpinEventSender;
	private final UserSyncAuditLogService userSyncAuditLogService;

	@Inject
	public UserSyncServiceImpl(
		ConnectorService connectorService,
		SyncStatusRepository syncStatusRepository,
		SyncFunctionFactory syncFunctionFactory,
		DirectoryAdapter directoryAdapter,
		LicenseChecker licenseChecker,
		ConfluenceReadOnlyModeDetector confluenceReadOnlyModeDetector,
		@ComponentImport SchedulerService schedulerService,
		LinchpinEventSender linchpinEventSender,
		UserSyncAuditLogService userSyncAuditLogService
	)
	{
		this.connectorService = connectorService;
		this.syncFunctionFactory = syncFunctionFactory;
		this.syncStatusRepository = syncStatusRepository;
		this.directoryAdapter = directoryAdapter;
		this.licenseChecker = licenseChecker;
		this.confluenceReadOnlyModeDetector = confluenceReadOnlyModeDetector;
		this.schedulerService = schedulerService;
		this.linchpinEventSender = linchpinEventSender;
		this.userSyncAuditLogService = userSyncAuditLogService;
	}

	@Override
	public SyncStatus sync(@Nonnull String connectorUID, boolean simulate, boolean runOnThisNode)
	{
		// Always false here, so the repository creates a status for a manually triggered run.
		boolean scheduled = false;

		final SyncStatus syncStatus = syncStatusRepository.create(connectorUID, simulate, scheduled);

		// For a manual, non-simulated run the audit start is written now, at scheduling time;
		// scheduled runs log their start later in reallySyncAfterPreparationsAndChecks instead.
		if (!syncStatus.isScheduled() && !syncStatus.isSimulate())
		{
			userSyncAuditLogService.syncStarted(syncStatus, this.connectorService);
		}

		// These two keys are what the scheduled job needs to locate the connector and the status
		// that sync(String, int) reloads.
		Map<String, Serializable> parameters = new HashMap<>();
		parameters.put(ConnectorService.CONNECTOR_UID_KEY, connectorUID);
		parameters.put(ConnectorService.SYNCSTATUS_ID_KEY, syncStatus.getId());

		RunMode runMode;

		// RUN_LOCALLY keeps the job on the node that scheduled it; RUN_ONCE_PER_CLUSTER lets the
		// scheduler run it on a single node of the cluster.
		if (runOnThisNode)
		{
			runMode = RunMode.RUN_LOCALLY;
			syncStatus.addMessage("Running locally on this node");
		}
		else
		{
			runMode = RunMode.RUN_ONCE_PER_CLUSTER;
		}

		// runOnce with the current time makes the job due immediately, and it fires only once.
		JobConfig jobConfig = JobConfig.forJobRunnerKey(SyncJobRunner.JOB_RUNNER_KEY)
			.withSchedule(Schedule.runOnce(new Date()))
			.withRunMode(runMode)
			.withParameters(parameters);

		try
		{
			JobId jobId = this.schedulerService.scheduleJobWithGeneratedId(jobConfig);
			syncStatus.addMessage("Scheduled with jobid " + jobId);
		}
		catch (SchedulerServiceException e)
		{
			logger.error("Scheduling job for immediate sync failed!", e);
			// A scheduling failure does not throw; the status is closed as FAILED and DONE and is
			// still returned, so callers must inspect it.
			fail("Scheduling job for immediate sync failed: " + e.getMessage(), syncStatus);
		}

		// Returns before the job has run; the status only progresses once the scheduler executes
		// the job.
		return syncStatus;
	}

	@Override
	public SyncStatus sync(@Nonnull String connectorUID, boolean simulate)
	{
		return this.sync(connectorUID, simulate, false);
	}

	// Marks the status FAILED, appends the message and sets it DONE; it does not throw, so each
	// caller must return or branch away afterwards.
	private void fail(@Nonnull final String message, @Nonnull final SyncStatus syncStatus)
	{
		syncStatus.setSyncStatusResult(SyncStatus.Result.FAILED);
		syncStatus.addMessage(message);
		syncStatus.setStatus(Task.Status.DONE);
	}

	@Override
	public void sync(@Nonnull String connectorUID, int syncStatusId) throws SyncAlreadyRunningException
	{
		// With no status there is nowhere to record a failure, so a missing id is the one case
		// that surfaces as a RuntimeException.
		final SyncStatus syncStatus = syncStatusRepository.get(syncStatusId).orElseThrow(() -> new RuntimeException("SyncStatus " + syncStatusId + " was not found!"));

		Connector<?> connector;
		try
		{
			connector = this.connectorService.getConnectorByUniqueId(connectorUID).getConnector();
		}
		catch (Exception e)
		{
			// Any lookup failure is written to the status through its facade and the method
			// returns quietly instead of propagating the exception.
			syncStatus.facade().fail(e, logger);
			return;
		}

		if (syncStatusRepository.isRunning(connector.getUniqueId()))
		{
			// The status is closed as failed before the exception is thrown, so it does not stay
			// open when the caller receives SyncAlreadyRunningException.
			fail("There is already a sync in progress. Check history for more details.", syncStatus);
			throw new SyncAlreadyRunningException();
		}

		// check license
		final LicenseStatus licenseStatus = licenseChecker.checkLicense();
		if (!licenseStatus.isLicensed())
		{
			// An unlicensed run stops here, so the cleanup below only happens on licensed runs.
			fail(licenseStatus.getMessage(), syncStatus);
			return;
		}

		// cleanup
		syncStatusRepository.cleanupLegacy(3600 * 24 * 7);
		syncStatusRepository.cleanupForDeletedConnectors();

		// LDAP-like behaviour: do not fail in read only mode, continue
		if (confluenceReadOnlyModeDetector.isReadOnlyMode())
		{
			syncStatus.addMessage("Read only mode is active, but we behave like LDAP-directories and sync.");
		}

		final ConnectorConfiguration config = connector.getConfiguration();

		// The first failing check ends the chain with its message; the sync only starts when all
		// pass. Example: a connector that can sync, with directory 5 existing but inactive, ends
		// as "Directory 5 is inactive." and nothing is synced.
		if (!connector.isCanSync())
		{
			fail("This connector does not support synchronization", syncStatus);
		}
		else if (!directoryAdapter.exists(connector.getConfiguration().getDirectoryId()))
		{
			fail(String.format("Directory %d does not exist", config.getDirectoryId()), syncStatus);
		}
		else if (!directoryAdapter.isActive(config.getDirectoryId()))
		{
			fail(String.format("Directory %d is inactive.", config.getDirectoryId()), syncStatus);
		}
		// a non-writable directory is only accepted if the check is overridden or the connector is read-only
		else if (!config.isOverrideReadOnlyDirectoryCheck() && !directoryAdapter.isWritable(config.getDirectoryId()) && !connector.isReadOnly())
		{
			// Example: override off and directory not writable, but the connector is read-only, so
			// this branch is skipped and the sync proceeds.
			fail(String.format("Directory %d is not writable", config.getDirectoryId()), syncStatus);
		}
		else
		{
			reallySyncAfterPreparationsAndChecks(connector, syncStatus);
		}
	}

	private void reallySyncAfterPreparationsAndChecks(@Nonnull final Connector<?> connector, @Nonnull final SyncStatus syncStatus)
	{
		// The sync function is created before validation, so it exists even when validation then
		// rejects the connector.
		SyncFunction syncFunction = syncFunctionFactory.create(connector, syncStatus);
		try
		{

			// Validation is run afresh here, not taken from a cached lookup result.
			if (this.connectorService.validate(connector).isValid())
			{
				// run the sync, blocking
				if (startStopLogger.isInfoEnabled())
				{
					startStopLogger.info("Starting sync for Connector {} ({})", connector.getName(), connector.getUniqueId());
				}
				// Counterpart of the audit start in the scheduling method: scheduled,
				// non-simulated runs log their start only here, after validation passed.
				if (!syncStatus.isSimulate() && syncStatus.isScheduled())
				{
					this.userSyncAuditLogService.syncStarted(syncStatus, this.connectorService);
				}
				// Blocks until the connector finishes; the connector receives the status so it can
				// report into it.
				connector.sync(syncFunction, syncStatus);
			}
			else
			{
				fail("Connector is not valid or not configured, cannot start sync", syncStatus);
			}
		}
		catch (SyncCanceledException e)
		{
			logger.debug(e.getMessage(), e);
			// Cancellation is not a failure; the status value carried by the exception is applied
			// as is and no FAILED result is set.
			syncStatus.setStatus(e.getStatus());
		}
		catch (Exception e)
		{
			// fail the sync, so the status doesn't stay "RUNNING"
			if (e.getClass().getName().contains("ServiceProxyDestroyedException"))
			{
				// plugin was disabled or uninstalled during the sync; the status becomes DEAD later
				logger.warn("ServiceProxyDestroyedException during sync {} in connector {}, this usually happens if the Plugin is disabled or uninstalled while a sync is running.", syncStatus.getId(), connector.getUniqueId());
				// This branch deliberately leaves the status untouched; only the message text
				// indicates how it is resolved later.
				logger.warn("The sync-status will stay RUNNING, but this will change to DEAD when the Plugin is enabled again.");
				logger.warn("", e);
			}
			else
			{
				// Any other exception closes the status; the message names the class, e.g.
				// "Unexpected Exception: java.lang.IllegalStateException: bad config".
				logger.error("Unexpected exception during sync {} in connector {}", syncStatus.getId(), connector.getUniqueId(), e);
				fail(String.format("Unexpected Exception: %s: %s", e.getClass().getCanonicalName(), e.getMessage()), syncStatus);
			}
		}
		catch (Error e)
		{
			// fail the sync, then rethrow the error
			logger.error("Unexpected error during sync {} in connector {}", syncStatus.getId(), connector.getUniqueId(), e);
			// Errors are also recorded as a failure, then rethrown; the finally block still runs
			// before the error leaves the method.
			fail(String.format("Unexpected Error: %s: %s", e.getClass().getCanonicalName(), e.getMessage()), syncStatus);
			throw e;
		}
		finally
		{
			if (!syncStatus.isSimulate())
			{
				// Runs in finally, so every non-simulated run gets an audit end entry, whether it
				// succeeded, failed, was cancelled or threw.
				this.userSyncAuditLogService.syncEnded(syncStatus, this.connectorService);
			}
			if (startStopLogger.isInfoEnabled())
			{
				// Logged after the outcome is set, so status and result here are the final values
				// seen by the audit log.
				startStopLogger.info("Ended sync for Connector {} ({}), status is {} with result {}, check Sync Status {} for details.",
					connector.getName(), connector.getUniqueId(), syncStatus.getStatus(), syncStatus.getSyncStatusResult(), syncStatus.getId());
			}
		}
	}

	@Override
	public ExternalSyncSingleUserResult syncSingleUser(@Nonnull final String identifier, @Nonnull final String connectorUID)
		throws ConnectorNotAvailableException, ConnectorFactoryNotAvailableException, ConfigurationFailedException, ConnectorNotFoundException
	{
		if (externalApiLogger.isDebugEnabled())
		{
			// The guard avoids building the debug call when debug is off.
			externalApiLogger.debug("Synchronizing user with identifier {} with connector {} via external api user sync service", identifier, connectorUID);
		}

		// The external API call never passes additional data, attribute overrides or a primary
		// attribute override, and never simulates.
		return this.syncSingleUser(identifier, null, null, connectorUID, false);
	}

	@Override
	public SyncSingleUserResult syncSingleUser(
		@Nonnull final String identifier,
		@Nullable final MapStructuredData additionalData,
		@Nullable final Map<String, Set<String>> attributesToOverride,
		@Nonnull final String connectorUID,
		boolean simulate
	) throws ConfigurationFailedException, ConnectorFactoryNotAvailableException, ConnectorNotFoundException
	{
		// Adds a null primary attribute override and delegates to the full overload.
		return this.syncSingleUser(identifier, additionalData, attributesToOverride, null, connectorUID, simulate);
	}

	@Override
	public SyncSingleUserResult syncSingleUser(
		@Nonnull final String identifier,
		@Nullable final MapStructuredData additionalData,
		@Nullable final Map<String, Set<String>> attributesToOverride,
		@Nullable final String overridingPrimaryAttribute,
		@Nonnull final String connectorUID,
		boolean simulate
	) throws ConfigurationFailedException, ConnectorFactoryNotAvailableException, ConnectorNotFoundException
	{
		// Lookup exceptions propagate to the caller as declared; only the checks after this point
		// are turned into failure results.
		final ConnectorAndValidationResult<?, ?> connectorAndValidationResult = connectorService.getConnectorByUniqueId(connectorUID);
		final Connector<?> connector = connectorAndValidationResult.getConnector();
		final ConnectorConfiguration configuration = connector.getConfiguration();
		// Checks run in the order license, single-user capability, directory exists, active,
		// writable; the first failure is returned. Writability is required here without any
		// override flag or read-only-connector exemption.
		final LicenseStatus licenseStatus = licenseChecker.checkLicense();

		if (!licenseStatus.isLicensed())
		{
			return SyncSingleUserResult.createFailure(licenseStatus.getMessage());
		}

		if (!connector.isCanSyncSingleUser())
		{
			return SyncSingleUserResult.createFailure("Single User Sync is not supported by this connector");
		}

		if (!directoryAdapter.exists(configuration.getDirectoryId()))
		{
			return SyncSingleUserResult.createFailure(String.format("Directory %d does not exist", configuration.getDirectoryId()));
		}

		if (!directoryAdapter.isActive(configuration.getDirectoryId()))
		{
			return SyncSingleUserResult.createFailure(String.format("Directory %d is inactive.", configuration.getDirectoryId()));
		}

		if (!directoryAdapter.isWritable(configuration.getDirectoryId()))
		{
			return SyncSingleUserResult.createFailure(String.format("Directory %d is not writable", configuration.getDirectoryId()));
		}

		// LDAP-like behaviour: do not fail in read only mode, continue
		if (logger.isInfoEnabled() && confluenceReadOnlyModeDetector.isReadOnlyMode())
		{
			// Read-only mode only produces this log line; it never blocks the update.
			logger.info("Readonly mode is active, but we behave like an LDAP-directory and update the user.");
		}

		// Uses the validation result that came with the connector lookup rather than validating
		// again.
		if (connectorAndValidationResult.getValidationResult().isValid())
		{
			try
			{
				final SyncSingleUserResult syncSingleUserResult = connector.syncSingleUser(identifier, additionalData, attributesToOverride, overridingPrimaryAttribute, simulate);

				// The event is sent for every result the connector returns, including simulated
				// runs; if sending throws, the catch below reports a failure even though the
				// connector call already finished.
				this.linchpinEventSender.sendUserUpdatedEvent(syncSingleUserResult.getAtlasUserResult(), connector);

				return syncSingleUserResult;
			}
			catch (Exception e)
			{
				// Any exception from the connector or the event sender becomes a failure result
				// instead of propagating.
				return SyncSingleUserResult.createFailure(e);
			}
		}
		else
		{
			return SyncSingleUserResult.createFailure("Connector is invalid");
		}
	}

	@Override
	public List<LabelValue<String, String>> getAvailableConnectorNamesAndUniqueIds()
	{
		return connectorService.getAvailableConnectorNamesAndUniqueIds();
	}

	@Nullable
	@Override
	public String getConnectorUIDforLegacyId(int connectorId)
	{
		return connectorService.getConnectorUIDforLegacyId(connectorId);
	}

	@Override
	public boolean isUserSyncInitialized()
	{
		return connectorService.isInitialized();
	}

	@Override
	public void initUserSync()
	{
		connectorService.initUserSyncConnectors();
	}

	@Override
	public Map<String, Object> getAnalyticsData(int consentLevel)
	{
		// The returned map holds "len" with the connector count and "connectors" with one flag map
		// per connector; consentLevel is not read.
		final Map<String, Object> data = new HashMap<>();

		final List<Map<String, Object>> connectorData = new ArrayList<>();
		// The count comes from one call to getConnectors and the loop iterates a second call, so
		// both assume the same list.
		data.put("len", connectorService.getConnectors().size());

		for (final ConnectorAndValidationResult<?, ?> connectorAndValidationResult : connectorService.getConnectors())
		{
			final Map<String, Object> currentData = new HashMap<>();
			final Connector<?> connector = connectorAndValidationResult.getConnector();
			final String type = connector.getClass().getSimpleName();

			currentData.put("type", type);

			final TargetTypeMap targetTypeMap = connector.getAttributeMappingTemplates();
			// The template map is keyed by the connector's simple class name, matching the type
			// passed below, so presets are matched only against this connector's own templates.
			final AttributeMappingTemplateMap attributeMappingTemplateMap = new AttributeMappingTemplateMap();
			attributeMappingTemplateMap.put(type, targetTypeMap);

			// i - get all the presets that are used in this connector
			final Map<String, Object> attributes = AttributeMappingUtils.getMatchingPresetsForAnalytics(
				connector.getConfiguration().getAttributeTransformationConfigs(),
				type,
				attributeMappingTemplateMap
			);

			// ii - add them to currentData
			Utils.flattenAndIntegrateWithPrefix(currentData, "attributes", attributes);

			// iii - which "general" transformations are used?
			currentData.put("usesToLowerCaseTransformation", connector.getConfiguration().getAttributeTransformationConfigs().stream().anyMatch((atc) -> atc.getTransformations().isToLowerCase()));

			// Each of these flags is true if at least one transformation config uses the feature;
			// a connector with no configs reports false for all of them.
			currentData.put("usesSplitTransformation", connector.getConfiguration().getAttributeTransformationConfigs().stream().anyMatch((atc) -> atc.getTransformations().getSplitAttribute().isEnabled()));

			currentData.put("usesAddConstantTransformation", connector.getConfiguration().getAttributeTransformationConfigs().stream().anyMatch((atc) -> atc.getTransformations().getAddConstant().isEnabled()));

			currentData.put("usesRegexAndReplacementTransformation", connector.getConfiguration().getAttributeTransformationConfigs().stream().anyMatch((atc) -> atc.getTransformations().getRegexAndReplacement().isEnabled()));

			currentData.put("isGroovySourceType", connector.getConfiguration().getAttributeTransformationConfigs().stream().anyMatch((atc) -> atc.getSource().getType().equals(Source.Type.GROOVY)));

			currentData.put("isFirstSourceType", connector.getConfiguration().getAttributeTransformationConfigs().stream().anyMatch((atc) -> atc.getSource().getType().equals(Source.Type.FIRST)));
			currentData.put("isFieldcombinerSourceType", connector.getConfiguration().getAttributeTransformationConfigs().stream().anyMatch((atc) -> atc.getSource().getType().equals(Source.Type.FIELD_COMBINER)));

			// iv - "general config"

			currentData.put("customFindByAttributeName", !connector.getConfiguration().getFindByAttributeName().equals(connector.getConfiguration().getDefaultFindByAttributeName()));

			// Only an entry exactly equal to ".*" counts as a wildcard; a pattern such as "team.*"
			// does not.
			currentData.put("groupsToKeepContainWildcard", connector.getConfiguration().getGroupsToKeep().stream().anyMatch(s -> s.equals(".*")));

			currentData.put("isScheduled", connector.getConfiguration().isScheduled());

			currentData.put("cleanupBehaviour", connector.getConfiguration().getCleanupBehaviour());

			currentData.put("isRemoveAllGroupAssignmentsOnCleanup", connector.getConfiguration().isRemoveAllGroupAssignmentsOnCleanup());

			currentData.put("usesGroupsToAssignAlways", !connector.getConfiguration().getGroupsToAssignAlways().isEmpty());

			if (connector.getConfiguration() instanceof ProfilePictureCapableConnectorConfiguration)
			{
				// The key is only present for configurations of this type; other connectors simply
				// lack it.
				final ProfilePictureCapableConnectorConfiguration conf = (ProfilePictureCapableConnectorConfiguration) connector.getConfiguration();
				currentData.put("isFetchProfilePicture", conf.isFetchProfilePicture());
			}

			if (connector.getConfiguration().getGroupsToKeep().contains(".*"))
			{
				// Example: groupsToKeep [".*", "admins"] gives wildcard true and no
				// specific-groups key; ["admins"] gives wildcard false and specific groups true;
				// [] gives both false.
				currentData.put("keepThisGroupsWithWildCard", true);
			}
			else
			{
				currentData.put("keepThisGroupsWithWildCard", false);
				currentData.put("keepThisGroupsWithSpecificGroups", !connector.getConfiguration().getGroupsToKeep().isEmpty());
			}

			// The current and legacy required-group settings are reported as separate flags.
			currentData.put("usesRequiredGroups", !connector.getConfiguration().getRequiredConnectorGroups().isEmpty());
			currentData.put("usesLegacyRequiredGroups", !connector.getConfiguration().getRequiredGroups().isEmpty());

			connectorData.add(currentData);
		}

		// Added after the loop, so an empty connector list yields "len" 0 and an empty
		// "connectors" list.
		data.put("connectors", connectorData);

		return data;
	}
}
