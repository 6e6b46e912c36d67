// Stand-in for the Atlassian host API: atlassian-scheduler's JobRunner, not the real one.
package com.atlassian.scheduler;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Runs the jobs of one runner key. */
public interface JobRunner {

    /** Runs the job; {@code null} counts as success. */
    @Nullable
    JobRunnerResponse runJob(@Nonnull JobRunnerRequest request);
}
