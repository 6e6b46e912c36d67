// Stand-in for the Atlassian host API: atlassian-scheduler's CronScheduleInfo, not the real one.
package com.atlassian.scheduler.config;

/** The cron expression of a cron {@link Schedule}. */
public final class CronScheduleInfo {

    private final String cronExpression;

    CronScheduleInfo(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    @Override
    public String toString() {
        return "cron " + cronExpression;
    }
}
