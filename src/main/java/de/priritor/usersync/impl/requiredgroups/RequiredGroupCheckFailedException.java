/*
 * Unchecked exception the required-group checkers throw when a Groovy script fails to compile or
 * fails on a group.
 */
package de.priritor.usersync.impl.requiredgroups;

import javax.annotation.Nonnull;

/**
 * Finding or checking the required groups failed.
 */
public class RequiredGroupCheckFailedException extends RuntimeException {
    public RequiredGroupCheckFailedException(@Nonnull String message) {
        super(message);
    }

    /**
     * Keeps the compile or script error as cause.
     */
    public RequiredGroupCheckFailedException(@Nonnull String message, @Nonnull Throwable cause) {
        super(message, cause);
    }
}
