// Stand-in for the Atlassian host API: atlassian-scheduler's JobId, not the real one.
package com.atlassian.scheduler.config;

import java.util.Objects;

/** The id of a scheduled job; equal when the strings are. */
public final class JobId implements Comparable<JobId> {

    private final String id;

    private JobId(String id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    public static JobId of(String id) {
        return new JobId(id);
    }

    @Override
    public int compareTo(JobId other) {
        return id.compareTo(other.id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobId && id.equals(((JobId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /** The id string. */
    @Override
    public String toString() {
        return id;
    }
}
