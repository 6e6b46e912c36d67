// Stand-in for the Atlassian host API: atlassian-scheduler's SchedulerService, not the real one.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;

import java.util.List;

import javax.annotation.Nullable;

/** Schedules jobs, which run through the {@link JobRunner} registered for their key. */
public interface SchedulerService {

    /** Registers (or replaces) the runner for the key; jobs waiting for it run now. */
    void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner);

    /** Unregisters the runner of the key; its jobs stay scheduled and wait for a runner. */
    void unregisterJobRunner(JobRunnerKey jobRunnerKey);

    /** Schedules the job under the id, replacing a job of the same id. */
    void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException;

    /** Schedules the job under a new unique id and returns it. */
    JobId scheduleJobWithGeneratedId(JobConfig jobConfig) throws SchedulerServiceException;

    /** Removes the job; nothing happens if there is none. */
    void unscheduleJob(JobId jobId);

    /** The scheduled job of the id, or {@code null}. */
    @Nullable
    JobDetails getJobDetails(JobId jobId);

    /** The scheduled jobs of the runner key, ordered by job id. */
    List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey jobRunnerKey);
}
