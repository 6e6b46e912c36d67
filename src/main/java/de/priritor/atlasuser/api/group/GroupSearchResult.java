package de.priritor.atlasuser.api.group;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A page of groups and the number of all groups that matched, or the exception a failed search ended with. */
public final class GroupSearchResult {

    private final List<AtlasGroup> groups;
    private final int totalGroupCount;
    private final Exception exception;

    private GroupSearchResult(List<AtlasGroup> groups, int totalGroupCount, @Nullable Exception exception) {
        this.groups = List.copyOf(groups);
        this.totalGroupCount = totalGroupCount;
        this.exception = exception;
    }

    @Nonnull
    public static GroupSearchResult found(@Nonnull List<AtlasGroup> groups, int totalGroupCount) {
        return new GroupSearchResult(groups, totalGroupCount, null);
    }

    @Nonnull
    public static GroupSearchResult failed(@Nonnull Exception exception) {
        return new GroupSearchResult(List.of(), 0, exception);
    }

    @Nonnull
    public List<AtlasGroup> getGroups() {
        return groups;
    }

    public int getTotalGroupCount() {
        return totalGroupCount;
    }

    public boolean isSuccess() {
        return exception == null;
    }

    @JsonIgnore
    @Nullable
    public Exception getException() {
        return exception;
    }

    /** Why the search failed, or null: for the JSON of a failed search. */
    @JsonProperty("error")
    @Nullable
    private String error() {
        return exception == null ? null : exception.getMessage();
    }
}
