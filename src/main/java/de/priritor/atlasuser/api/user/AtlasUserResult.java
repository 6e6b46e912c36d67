package de.priritor.atlasuser.api.user;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;
import de.priritor.atlasuser.impl.user.ImmutableAtlasUserResult;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What a read or write of one user did: the operation, the user before ({@link #getInitialUser()}) and after
 * ({@link #getResultingUser()}), and messages. A simulated write reports what it would have done.
 */
@JsonDeserialize(as = ImmutableAtlasUserResult.class)
public interface AtlasUserResult {

    /** What happened to the user. */
    enum Operation {
        /** Nothing was to be done (e.g. a read). */
        NONE,
        /** Left out by the caller before any operation. */
        FILTERED,
        /** The operation failed; see {@link #getErrorType()} and the messages. */
        FAILED,
        /** Written, but nothing changed. */
        NOT_MODIFIED,
        ADDED,
        UPDATED,
        DELETED
    }

    /** Why an operation failed. */
    enum ErrorType {
        /** No user matches the reference. */
        NOT_FOUND,
        /** More than one user of the directory matches the reference. */
        NOT_UNIQUE,
        /** The user cannot be written as given. */
        VALIDATION_FAILED,
        /** The host refused or failed the operation. */
        OPERATION_FAILED
    }

    @Nonnull
    static AtlasUserResultBuilder builder(@Nonnull AtlasUserReference reference) {
        return new AtlasUserResultBuilder(reference);
    }

    @Nonnull
    Operation getOperation();

    @Nullable
    ErrorType getErrorType();

    @Nonnull
    Optional<AtlasUser> getInitialUser();

    @Nonnull
    Optional<AtlasUser> getResultingUser();

    /** The messages, if there are any. */
    @Nonnull
    Optional<List<String>> getMessages();

    boolean isNotFound();

    /** Whether the user was added, updated or deleted. */
    boolean isModified();
}
