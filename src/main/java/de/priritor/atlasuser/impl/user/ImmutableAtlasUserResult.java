/*
 * Holds a user operation's outcome as an immutable value that Jackson writes and reads through its
 * fields and the annotated constructor, not through getters. Null or empty fields are left out of
 * the JSON, and unknown properties are ignored when reading. The constructor therefore has to cope
 * with absent values, which it does by defaulting the operation and the message list.
 */
package de.priritor.atlasuser.impl.user;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The {@link AtlasUserResult}; stored as JSON and read back. */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ImmutableAtlasUserResult implements AtlasUserResult {

    private final AtlasUserReference reference;
    private final Operation operation;
    private final ErrorType errorType;
    private final List<String> messages;
    private final AtlasUser inputUser;
    private final AtlasUser initialUser;
    private final AtlasUser resultingUser;

    @JsonCreator
    public ImmutableAtlasUserResult(@JsonProperty("reference") @Nullable AtlasUserReference reference,
            @JsonProperty("operation") @Nullable Operation operation,
            @JsonProperty("errorType") @Nullable ErrorType errorType,
            @JsonProperty("messages") @Nullable List<String> messages,
            @JsonProperty("inputUser") @Nullable AtlasUser inputUser,
            @JsonProperty("initialUser") @Nullable AtlasUser initialUser,
            @JsonProperty("resultingUser") @Nullable AtlasUser resultingUser) {
        this.reference = reference;
        // The operation defaults from the error type, e.g. a null operation with errorType
        // NOT_FOUND gives FAILED, and both null gives NONE. An explicit operation is kept even
        // when an error type is set.
        this.operation = operation != null ? operation : errorType != null ? Operation.FAILED : Operation.NONE;
        this.errorType = errorType;
        // List.copyOf detaches the result from the caller's list and throws NullPointerException
        // on a null element. A missing list becomes empty.
        this.messages = messages == null ? List.of() : List.copyOf(messages);
        this.inputUser = inputUser;
        this.initialUser = initialUser;
        this.resultingUser = resultingUser;
    }

    @Nonnull
    @Override
    public Operation getOperation() {
        return operation;
    }

    @Nullable
    @Override
    public ErrorType getErrorType() {
        return errorType;
    }

    @Nonnull
    @Override
    public Optional<AtlasUser> getInitialUser() {
        return Optional.ofNullable(initialUser);
    }

    @Nonnull
    @Override
    public Optional<AtlasUser> getResultingUser() {
        return Optional.ofNullable(resultingUser);
    }

    @Nonnull
    @Override
    public Optional<List<String>> getMessages() {
        // An empty list is reported as absent, which matches NON_EMPTY leaving it out of the JSON.
        return messages.isEmpty() ? Optional.empty() : Optional.of(messages);
    }

    @Override
    public boolean isNotFound() {
        return errorType == ErrorType.NOT_FOUND;
    }

    @Override
    public boolean isModified() {
        // Only these three operations count as changes; NONE and FAILED do not.
        return operation == Operation.ADDED || operation == Operation.UPDATED || operation == Operation.DELETED;
    }

    @Override
    public String toString() {
        // This string is meant for logs, e.g. FAILED NOT_FOUND followed by the reference and the
        // message list. The error type is omitted when it is null.
        return operation + (errorType == null ? "" : " " + errorType) + " " + reference + " " + messages;
    }
}
