// Stand-in for the Atlassian host API: atlassian-scheduler's JobDetails, not the real one.
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.Schedule;

/** A scheduled job. */
public interface JobDetails {

    JobId getJobId();

    Schedule getSchedule();
}
