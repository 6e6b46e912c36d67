/*
 * Reduces an exception to its class name and message so that a stored result can be written as
 * JSON; Jackson reads it back through the annotated constructor.
 */
package de.priritor.atlasuser.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** What is worth keeping of an exception in a stored result (JSON): its class and message. */
public final class ExceptionInfo {

    private final String type;
    private final String message;

    @JsonCreator
    public ExceptionInfo(@JsonProperty("type") String type, @JsonProperty("message") @Nullable String message) {
        this.type = type;
        this.message = message;
    }

    @Nonnull
    public static ExceptionInfo from(@Nonnull Exception exception) {
        // Keeps the full class name, for example java.lang.IllegalStateException, and a message
        // that may be null; the stack trace and cause are dropped.
        return new ExceptionInfo(exception.getClass().getName(), exception.getMessage());
    }

    public String getType() {
        return type;
    }

    @Nullable
    public String getMessage() {
        return message;
    }
}
