// Stand-in for the Atlassian host API: atlassian-scheduler's JobRunnerResponse, not the real one.
package com.atlassian.scheduler;

import javax.annotation.Nullable;

/** The outcome of a job run: success or failure, with an optional message. */
public final class JobRunnerResponse {

    private final boolean success;
    @Nullable
    private final String message;

    private JobRunnerResponse(boolean success, @Nullable String message) {
        this.success = success;
        this.message = message;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse(true, null);
    }

    public static JobRunnerResponse failed(String message) {
        return new JobRunnerResponse(false, message);
    }

    /** {@code SUCCESS} or {@code FAILED}, with {@code : message} if there is one. */
    @Override
    public String toString() {
        return (success ? "SUCCESS" : "FAILED") + (message == null ? "" : ": " + message);
    }
}
