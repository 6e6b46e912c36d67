// Stand-in for the Atlassian host API: atlassian-scheduler's JobRunnerKey, not the real one.
package com.atlassian.scheduler.config;

import java.util.Objects;

/** The key a {@link com.atlassian.scheduler.JobRunner} is registered under; equal when the strings are. */
public final class JobRunnerKey implements Comparable<JobRunnerKey> {

    private final String key;

    private JobRunnerKey(String key) {
        this.key = Objects.requireNonNull(key, "key");
    }

    public static JobRunnerKey of(String key) {
        return new JobRunnerKey(key);
    }

    @Override
    public int compareTo(JobRunnerKey other) {
        return key.compareTo(other.key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobRunnerKey && key.equals(((JobRunnerKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    /** The key string. */
    @Override
    public String toString() {
        return key;
    }
}
