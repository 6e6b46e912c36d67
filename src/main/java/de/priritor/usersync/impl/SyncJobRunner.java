/*
 * Runs scheduled user syncs. The constructor registers this runner with the scheduler under a key
 * made from the class name, and each run reads the connector id and an optional sync status id
 * from the job parameters. When no status id is given, a new sync status marked as scheduled and
 * not simulated is created for the connector. The sync itself is delegated to the user sync
 * service, and any exception it throws becomes a failed job response instead of propagating.
 */
package de.priritor.usersync.impl;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobRunnerKey;

import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.api.UserSyncService;

import java.io.Serializable;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the possibility to execute a sync periodically by using the {@link SchedulerService}.
 */
@Named("syncJobRunner")
public class SyncJobRunner implements JobRunner
{
    private static final Logger logger = LoggerFactory.getLogger(SyncJobRunner.class);
    /**
     * Jobs scheduled with this key are routed to this runner.
     */
    static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(SyncJobRunner.class.getCanonicalName());

    private final UserSyncService userSyncService;
    private final SyncStatusRepository syncStatusRepository;

    @Inject
    public SyncJobRunner(UserSyncService userSyncService, SyncStatusRepository syncStatusRepository, final @ComponentImport SchedulerService schedulerService)
    {
        this.syncStatusRepository = syncStatusRepository;
        this.userSyncService = userSyncService;
        // Registration happens in the constructor, so the scheduler knows the runner as soon as
        // this bean is created.
        schedulerService.registerJobRunner(JOB_RUNNER_KEY, this);
    }

    @Nullable
    public JobRunnerResponse runJob(@Nonnull JobRunnerRequest jobRunnerRequest)
    {
        Map<String, Serializable> parameterMap = jobRunnerRequest.getJobConfig().getParameters();

        final Serializable connectorIdSerializable = parameterMap.get(ConnectorService.CONNECTOR_UID_KEY);
        // A missing or non-String connector id fails the job before any sync status is created.
        if (connectorIdSerializable == null)
        {
            return JobRunnerResponse.failed("No Connector-UID found");
        }

        if (!(connectorIdSerializable instanceof String))
        {
            return JobRunnerResponse.failed("Connector-UID " + connectorIdSerializable + " is no String");
        }

        final String connectorUID = (String) connectorIdSerializable;

        final int syncStatusId;
        final Serializable syncStatusIdSerializable = parameterMap.get(ConnectorService.SYNCSTATUS_ID_KEY);
        // A job carrying only the connector id gets a fresh status each time it fires; a job
        // carrying a status id reuses that status.
        if (syncStatusIdSerializable == null)
        {
            logger.debug("No sync status id in parameters, creating a new sync status with simulate flag set to false and scheduled set to true.");
            final boolean simulate = false;
            final boolean scheduled = true;
            final SyncStatus syncStatus = syncStatusRepository.create(connectorUID, simulate, scheduled);
            syncStatusId = syncStatus.getId();
        }
        else
        {
            // Only an Integer is accepted; a Long or String value fails the job rather than being
            // converted.
            if (!(syncStatusIdSerializable instanceof Integer))
            {
                return JobRunnerResponse.failed("SyncStatus-ID " + syncStatusIdSerializable + " is no Integer");
            }
            syncStatusId = (int) syncStatusIdSerializable;
        }

        try
        {
            // Catching Exception covers checked and runtime exceptions alike; the job response
            // keeps only the message, while the log keeps the stack trace.
            userSyncService.sync(connectorUID, syncStatusId);
        } catch (Exception e)
        {
            logger.warn("Starting scheduled UserSync failed", e);
            return JobRunnerResponse.failed("Sync failed: " + e.getMessage());
        }
        return JobRunnerResponse.success();
    }
}
