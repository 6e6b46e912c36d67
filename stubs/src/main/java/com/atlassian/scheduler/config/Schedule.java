// Stand-in for the Atlassian host API: atlassian-scheduler's Schedule, not the real one.
package com.atlassian.scheduler.config;

import java.util.Date;
import java.util.Objects;

import javax.annotation.Nullable;

/** When a job runs: by a cron expression (in the default time zone), or once. */
public final class Schedule {

    @Nullable
    private final CronScheduleInfo cronScheduleInfo;
    @Nullable
    private final IntervalScheduleInfo intervalScheduleInfo;

    private Schedule(@Nullable CronScheduleInfo cronScheduleInfo, @Nullable IntervalScheduleInfo intervalScheduleInfo) {
        this.cronScheduleInfo = cronScheduleInfo;
        this.intervalScheduleInfo = intervalScheduleInfo;
    }

    /** A cron schedule; the expression is checked when the job is scheduled. */
    public static Schedule forCronExpression(String cronExpression) {
        return new Schedule(new CronScheduleInfo(Objects.requireNonNull(cronExpression, "cronExpression")), null);
    }

    /** One run at the date; {@code null} or a past date: as soon as possible. */
    public static Schedule runOnce(@Nullable Date runTime) {
        return new Schedule(null, new IntervalScheduleInfo(runTime));
    }

    /** The cron expression, or {@code null} for a run-once schedule. */
    @Nullable
    public CronScheduleInfo getCronScheduleInfo() {
        return cronScheduleInfo;
    }

    /** The run time of a run-once schedule, or {@code null} for a cron schedule. */
    @Nullable
    public IntervalScheduleInfo getIntervalScheduleInfo() {
        return intervalScheduleInfo;
    }

    @Override
    public String toString() {
        return String.valueOf(cronScheduleInfo != null ? cronScheduleInfo : intervalScheduleInfo);
    }
}
