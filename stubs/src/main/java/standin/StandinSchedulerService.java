// Stand-in for the Atlassian host API: atlassian-scheduler's SchedulerService of the stand-in host.
package standin;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.CronScheduleInfo;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.parser.CronExpressionParser;
import de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.rule.CronExpression;
import de.priritor.reconfigure.cronexpressionrest.fromscheduler.caesium.cron.rule.DateTimeTemplate;
import de.priritor.reconfigure.cronexpressionrest.fromscheduler.cron.CronSyntaxException;

import java.time.ZonedDateTime;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The scheduler of the stand-in host, in memory, one node: a run-once job runs on a thread pool at its time (at once
 * if the time is null or past) and is then removed; a cron job (default time zone, parsed by the plug-in's own cron
 * parser) runs at each next fire time, the next one counted from the end of the run before. A job that is due while
 * no runner is registered for its key waits until one is. The pool's threads are daemons; {@link #shutdown()} ends it.
 */
public class StandinSchedulerService implements SchedulerService {

    private static final Logger LOG = LoggerFactory.getLogger(StandinSchedulerService.class);

    private final ScheduledThreadPoolExecutor executor;
    private final Map<JobRunnerKey, JobRunner> runners = new HashMap<>();
    private final Map<JobId, Job> jobs = new HashMap<>();

    public StandinSchedulerService() {
        AtomicInteger threads = new AtomicInteger();
        executor = new ScheduledThreadPoolExecutor(4, runnable -> {
            Thread thread = new Thread(runnable, "standin-scheduler-" + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        executor.setRemoveOnCancelPolicy(true);
    }

    @Override
    public synchronized void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
        for (Job job : jobs.values()) {
            if (job.waiting && job.config.getJobRunnerKey().equals(jobRunnerKey)) {
                job.waiting = false;
                submit(job, 0);
            }
        }
    }

    @Override
    public synchronized void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        CronExpression cron = null;
        CronScheduleInfo cronInfo = jobConfig.getSchedule().getCronScheduleInfo();
        if (cronInfo != null) {
            try {
                cron = CronExpressionParser.parse(cronInfo.getCronExpression());
            } catch (CronSyntaxException e) {
                throw new SchedulerServiceException("Invalid cron expression '" + cronInfo.getCronExpression() + "'", e);
            }
        }
        Job job = new Job(jobId, jobConfig, cron);
        synchronized (this) {
            Job old = jobs.put(jobId, job);
            if (old != null) {
                old.cancel();
            }
            if (cron != null) {
                scheduleNextCronRun(job);
            } else {
                // The repeat interval is ignored here, so the job runs once and is removed.
                // Atlassian-scheduler repeats a job that has a non-zero interval.
                Date runTime = jobConfig.getSchedule().getIntervalScheduleInfo().getFirstRunTime();
                submit(job, runTime == null ? 0 : runTime.getTime() - System.currentTimeMillis());
            }
        }
        LOG.debug("Scheduled job {}: {}", jobId, jobConfig);
    }

    @Override
    public JobId scheduleJobWithGeneratedId(JobConfig jobConfig) throws SchedulerServiceException {
        JobId jobId = JobId.of(UUID.randomUUID().toString());
        scheduleJob(jobId, jobConfig);
        return jobId;
    }

    @Override
    public synchronized void unscheduleJob(JobId jobId) {
        Job job = jobs.remove(jobId);
        if (job != null) {
            job.cancel();
            LOG.debug("Unscheduled job {}", jobId);
        }
    }

    @Nullable
    @Override
    public synchronized JobDetails getJobDetails(JobId jobId) {
        return jobs.get(jobId);
    }

    @Override
    public synchronized List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return jobs.values().stream()
                .filter(job -> job.config.getJobRunnerKey().equals(jobRunnerKey))
                .sorted(Comparator.comparing(Job::getJobId))
                .collect(Collectors.toUnmodifiableList());
    }

    /** Stops the pool; running jobs are interrupted and no job runs any more. */
    public void shutdown() {
        executor.shutdownNow();
    }

    /** Runs the job after the delay (at once if it is not positive), unless the pool is shut down. */
    private void submit(Job job, long delayMillis) {
        if (!executor.isShutdown()) {
            job.future = executor.schedule(() -> fire(job), Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
        }
    }

    /** Submits the cron job for its next fire time after now; a job that never fires again just stays scheduled. */
    private void scheduleNextCronRun(Job job) {
        // The schedule's own time zone is ignored here in favour of the JVM default, whereas
        // atlassian-scheduler uses the zone the cron schedule names.
        DateTimeTemplate when = new DateTimeTemplate(new Date(), TimeZone.getDefault().toZoneId());
        ZonedDateTime next = job.cron.next(when) ? when.toZonedDateTime() : null;
        if (next == null) {
            LOG.info("Cron job {} ({}) has no next fire time", job.jobId, job.cron);
            return;
        }
        submit(job, next.toInstant().toEpochMilli() - System.currentTimeMillis());
    }

    private void fire(Job job) {
        JobRunner runner;
        synchronized (this) {
            if (jobs.get(job.jobId) != job) {
                return; // unscheduled or replaced
            }
            runner = runners.get(job.config.getJobRunnerKey());
            if (runner == null) {
                job.waiting = true;
                LOG.info("Job {} waits for a runner of key {}", job.jobId, job.config.getJobRunnerKey());
                return;
            }
        }
        try {
            // Jobs and their runs are kept in memory only, so nothing survives a restart, and the
            // run mode in the config is not consulted.
            JobRunnerResponse response = runner.runJob(() -> job.config);
            LOG.info("Job {} ran: {}", job.jobId, response == null ? JobRunnerResponse.success() : response);
        } catch (RuntimeException | Error e) {
            LOG.warn("Job {} failed", job.jobId, e);
        }
        synchronized (this) {
            if (jobs.get(job.jobId) == job) {
                if (job.cron == null) {
                    jobs.remove(job.jobId);
                } else {
                    scheduleNextCronRun(job);
                }
            }
        }
    }

    /** A scheduled job; its mutable fields are guarded by the service. */
    private static final class Job implements JobDetails {

        final JobId jobId;
        final JobConfig config;
        @Nullable
        final CronExpression cron;
        @Nullable
        ScheduledFuture<?> future;
        boolean waiting;

        Job(JobId jobId, JobConfig config, @Nullable CronExpression cron) {
            this.jobId = jobId;
            this.config = config;
            this.cron = cron;
        }

        void cancel() {
            if (future != null) {
                future.cancel(false);
            }
        }

        @Override
        public JobId getJobId() {
            return jobId;
        }

        @Override
        public Schedule getSchedule() {
            return config.getSchedule();
        }

        @Override
        public String toString() {
            return "Job[" + jobId + ", " + config + "]";
        }
    }
}
