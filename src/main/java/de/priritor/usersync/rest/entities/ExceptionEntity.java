/*
 * Reduces an exception to its fully qualified class name and message for a REST error body; cause
 * and stack trace are not carried.
 */
package de.priritor.usersync.rest.entities;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An exception as a REST error body: its type and message.
 */
public class ExceptionEntity {
    @Nonnull
    private final String type;
    @Nullable
    private final String message;

    public ExceptionEntity(@Nonnull Exception exception) {
        this.type = exception.getClass().getName();
        // getMessage may be null, for example for an exception built without a message.
        this.message = exception.getMessage();
    }

    @Nonnull
    public String getType() {
        return type;
    }

    @Nullable
    public String getMessage() {
        return message;
    }
}
