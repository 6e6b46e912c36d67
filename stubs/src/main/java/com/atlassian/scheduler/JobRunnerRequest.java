// Stand-in for the Atlassian host API: atlassian-scheduler's JobRunnerRequest, not the real one.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;

import javax.annotation.Nonnull;

/** One run of a job. */
public interface JobRunnerRequest {

    @Nonnull
    JobConfig getJobConfig();
}
