/*
 * Carries the outcome of a connection test: a list of per-endpoint results and an overall success
 * flag computed from them on each call. EndpointResult instances come only from its two static
 * factories; create leaves the hint null, createError also takes one. With NON_NULL inclusion
 * Jackson leaves null status, details and hint out of each endpoint's JSON.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The result of a connection test: one entry per endpoint tried.
 */
public class ConnectionTestResultEntity {
    @Nonnull
    private final List<EndpointResult> endpointResults;

    public ConnectionTestResultEntity(@Nonnull List<EndpointResult> endpointResults) {
        this.endpointResults = endpointResults;
    }

    @Nonnull
    public List<EndpointResult> getEndpointResults() {
        return endpointResults;
    }

    /** Whether every endpoint answered as expected. */
    public boolean isSuccess() {
        // allMatch on an empty list is true, so a test that tried no endpoints counts as a
        // success; one failed entry among three makes the whole test false.
        return endpointResults.stream().allMatch(EndpointResult::isSuccess);
    }

    /**
     * The test of one endpoint: its name and URL, whether it succeeded, the status it answered and details; a
     * failed one may carry a hint what to check.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class EndpointResult {
        @Nonnull
        private final String name;
        @Nonnull
        private final String url;
        private final boolean success;
        @Nullable
        private final String status;
        @Nullable
        private final String details;
        @Nullable
        private final String hint;

        /**
         * Private, so instances are made only by create or createError.
         */
        private EndpointResult(@Nonnull String name, @Nonnull String url, boolean success, @Nullable String status,
                               @Nullable String details, @Nullable String hint) {
            this.name = name;
            this.url = url;
            this.success = success;
            this.status = status;
            this.details = details;
            this.hint = hint;
        }

        @Nonnull
        public static EndpointResult create(@Nonnull String name, @Nonnull String url, boolean success, @Nullable String status,
                                            @Nullable String details) {
            return new EndpointResult(name, url, success, status, details, null);
        }

        /**
         * Same as create plus a hint; success is passed through as given, not forced to false.
         */
        @Nonnull
        public static EndpointResult createError(@Nonnull String name, @Nonnull String url, boolean success, @Nullable String status,
                                                 @Nullable String details, @Nullable String hint) {
            return new EndpointResult(name, url, success, status, details, hint);
        }

        @Nonnull
        public String getName() {
            return name;
        }

        @Nonnull
        public String getUrl() {
            return url;
        }

        public boolean isSuccess() {
            return success;
        }

        @Nullable
        public String getStatus() {
            return status;
        }

        @Nullable
        public String getDetails() {
            return details;
        }

        @Nullable
        public String getHint() {
            return hint;
        }
    }
}
