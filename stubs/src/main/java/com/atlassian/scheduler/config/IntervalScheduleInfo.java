// Stand-in for the Atlassian host API: atlassian-scheduler's IntervalScheduleInfo, not the real one.
package com.atlassian.scheduler.config;

import java.util.Date;

import javax.annotation.Nullable;

/** The first run time of a run-once {@link Schedule} (the only interval schedule the plug-in makes). */
public final class IntervalScheduleInfo {

    @Nullable
    private final Long firstRunTime;

    IntervalScheduleInfo(@Nullable Date firstRunTime) {
        this.firstRunTime = firstRunTime == null ? null : firstRunTime.getTime();
    }

    /** When the job runs; {@code null} for as soon as possible. */
    @Nullable
    public Date getFirstRunTime() {
        return firstRunTime == null ? null : new Date(firstRunTime);
    }

    @Override
    public String toString() {
        return firstRunTime == null ? "once, as soon as possible" : "once at " + getFirstRunTime();
    }
}
