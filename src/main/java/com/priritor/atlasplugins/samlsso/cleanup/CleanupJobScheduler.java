/*
 * Registers itself as a job runner and schedules a nightly run at 03:30, once per cluster, that
 * deletes old authentication trackers and old response IDs of the replay store. Both steps happen
 * in the constructor, so the job is set up as soon as the component is created. runJob reports
 * failure only on the tracker count, and destroy only unregisters the runner.
 */
package com.priritor.atlasplugins.samlsso.cleanup;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.ResponseIDStore;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

/**
 * The nightly clean-up: deletes the trackers not changed for {@value #TRACKER_MAX_AGE_SECONDS} seconds and the
 * response IDs of the replay store older than {@value #RESPONSE_ID_MAX_AGE_MILLIS} ms (longer than any Response
 * is valid).
 */
@Component
public class CleanupJobScheduler implements JobRunner, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(CleanupJobScheduler.class);
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(CleanupJobScheduler.class.getName());
    public static final JobId JOB_ID = JobId.of(CleanupJobScheduler.class.getName() + ".nightly");
    /**
     * 30 days in seconds: 30 × 24 × 3600 = 2,592,000.
     */
    public static final long TRACKER_MAX_AGE_SECONDS = 30L * 24 * 3600;
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    public static final long RESPONSE_ID_MAX_AGE_MILLIS = 24L * 3600 * 1000;

    private final SchedulerService schedulerService;
    private final AuthenticationTrackerRepository trackerRepository;
    private final ResponseIDStore responseIdStore;

    @Inject
    public CleanupJobScheduler(@ComponentImport SchedulerService schedulerService,
                               AuthenticationTrackerRepository trackerRepository, ResponseIDStore responseIdStore) {
        this.schedulerService = schedulerService;
        this.trackerRepository = trackerRepository;
        this.responseIdStore = responseIdStore;
        // The runner key ties the job scheduled below to this object's runJob.
        schedulerService.registerJobRunner(JOB_RUNNER_KEY, this);
        try {
            // RUN_ONCE_PER_CLUSTER runs the job on one node, not on each one; the cron fields mean
            // second 0, minute 30, hour 3, every day.
            schedulerService.scheduleJob(JOB_ID, JobConfig.forJobRunnerKey(JOB_RUNNER_KEY)
                    .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                    .withSchedule(Schedule.forCronExpression("0 30 3 * * ?")));
        } catch (SchedulerServiceException e) {
            // A failed scheduling is only logged: the component is still created, but no nightly
            // clean-up runs.
            logger.error("Scheduling the clean-up of trackers and response IDs failed", e);
        }
    }

    @Override
    public JobRunnerResponse runJob(@Nonnull JobRunnerRequest request) {
        // The tracker age is passed in seconds and the response ID age below in milliseconds.
        int trackers = trackerRepository.cleanup(TRACKER_MAX_AGE_SECONDS);
        int responseIds = responseIdStore.cleanup(RESPONSE_ID_MAX_AGE_MILLIS);
        logger.info("Clean-up deleted {} trackers and {} response IDs", trackers, responseIds);
        // A negative tracker count is taken as failure; the response ID count is only logged and
        // never fails the job.
        return trackers < 0 ? JobRunnerResponse.failed("Cleaning up the trackers failed")
                : JobRunnerResponse.success();
    }

    @Override
    public void destroy() {
        // After this the scheduler has no runner for the key, so it no longer calls this disposed
        // bean.
        schedulerService.unregisterJobRunner(JOB_RUNNER_KEY);
    }
}
