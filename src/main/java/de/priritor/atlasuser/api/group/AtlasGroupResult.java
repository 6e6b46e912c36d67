package de.priritor.atlasuser.api.group;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** What a read or write of one group (or of a membership) did. */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public final class AtlasGroupResult {

    /** What happened to the group. */
    public enum Operation {
        /** Nothing was to be done (e.g. a read). */
        NONE,
        /** Left out by the caller before any operation. */
        FILTERED,
        /** The operation failed; see the messages. */
        FAILED,
        NOT_MODIFIED,
        ADDED,
        UPDATED,
        DELETED,
        MEMBER_ADDED,
        MEMBER_REMOVED
    }

    private final Operation operation;
    private final AtlasGroup resultingGroup;
    private final List<String> messages;

    public AtlasGroupResult(@Nonnull Operation operation, @Nullable AtlasGroup resultingGroup, @Nonnull List<String> messages) {
        this.operation = operation;
        this.resultingGroup = resultingGroup;
        this.messages = List.copyOf(messages);
    }

    @Nonnull
    public Operation getOperation() {
        return operation;
    }

    public boolean isSuccess() {
        return operation != Operation.FAILED;
    }

    /** Whether the group or a membership was added, updated or removed. */
    public boolean isModified() {
        return operation != Operation.NONE && operation != Operation.FILTERED && operation != Operation.FAILED
                && operation != Operation.NOT_MODIFIED;
    }

    @Nonnull
    public Optional<AtlasGroup> getResultingGroup() {
        return Optional.ofNullable(resultingGroup);
    }

    /** The messages, if there are any. */
    @Nonnull
    public Optional<List<String>> getMessages() {
        return messages.isEmpty() ? Optional.empty() : Optional.of(messages);
    }
}
