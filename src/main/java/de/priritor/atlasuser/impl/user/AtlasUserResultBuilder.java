/*
 * Gathers the parts of a user operation's result through chained setters and hands them to
 * ImmutableAtlasUserResult in build, which chooses the default operation. Messages accumulate in
 * call order, while every other setter overwrites its earlier value. The reference is fixed at
 * construction.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds an {@link AtlasUserResult}. Without an operation it is FAILED if an error type is set, else NONE.
 */
public final class AtlasUserResultBuilder {

    private final AtlasUserReference reference;
    private AtlasUserResult.Operation operation;
    private AtlasUserResult.ErrorType errorType;
    /**
     * Build passes this list on, and ImmutableAtlasUserResult copies it, so messages added after a
     * build do not change a result that was already built.
     */
    private final List<String> messages = new ArrayList<>();
    private AtlasUser inputUser;
    private AtlasUser initialUser;
    private AtlasUser resultingUser;

    public AtlasUserResultBuilder(@Nonnull AtlasUserReference reference) {
        this.reference = reference;
    }

    @Nonnull
    public AtlasUserResultBuilder operation(@Nullable AtlasUserResult.Operation operation) {
        this.operation = operation;
        return this;
    }

    @Nonnull
    public AtlasUserResultBuilder errorType(@Nullable AtlasUserResult.ErrorType errorType) {
        this.errorType = errorType;
        return this;
    }

    /** Adds the description of the error as a message. */
    @Nonnull
    public AtlasUserResultBuilder errorString(@Nullable String error) {
        // A null error adds nothing, so the result of a call that may report no error can be
        // passed straight in.
        return error == null ? this : addMessage(error);
    }

    @Nonnull
    public AtlasUserResultBuilder addMessage(@Nonnull String message) {
        messages.add(message);
        return this;
    }

    /** The user as the caller asked for it. */
    @Nonnull
    public AtlasUserResultBuilder inputUser(@Nullable AtlasUser inputUser) {
        this.inputUser = inputUser;
        return this;
    }

    @Nonnull
    public AtlasUserResultBuilder initialUser(@Nullable AtlasUser initialUser) {
        this.initialUser = initialUser;
        return this;
    }

    @Nonnull
    public AtlasUserResultBuilder resultingUser(@Nullable AtlasUser resultingUser) {
        this.resultingUser = resultingUser;
        return this;
    }

    @Nonnull
    public AtlasUserResult build() {
        // Nothing is checked here. A build with no setter called gives operation NONE and no
        // messages.
        return new ImmutableAtlasUserResult(reference, operation, errorType, messages, inputUser, initialUser,
                resultingUser);
    }
}
