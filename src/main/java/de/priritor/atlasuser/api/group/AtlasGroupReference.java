/*
 * Identifies a group by name and directory id, built through create or by Jackson from the
 * groupName and directoryId properties; a null name fails at construction. Equality compares the
 * id exactly and the name ignoring case, so "Admins" and "admins" in directory 3 are the same
 * reference.
 */
package de.priritor.atlasuser.api.group;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;

/** Finds a group: by its name (ignoring case) in a directory. */
public final class AtlasGroupReference {

    private final String groupName;
    private final long directoryId;

    @JsonCreator
    private AtlasGroupReference(@JsonProperty("groupName") String groupName, @JsonProperty("directoryId") long directoryId) {
        this.groupName = Objects.requireNonNull(groupName, "groupName");
        this.directoryId = directoryId;
    }

    @Nonnull
    public static AtlasGroupReference create(@Nonnull String groupName, long directoryId) {
        return new AtlasGroupReference(groupName, directoryId);
    }

    @Nonnull
    public String getGroupName() {
        return groupName;
    }

    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AtlasGroupReference && ((AtlasGroupReference) o).directoryId == directoryId
                && ((AtlasGroupReference) o).groupName.equalsIgnoreCase(groupName);
    }

    @Override
    public int hashCode() {
        // Lower-casing with the root locale before hashing keeps references that are equal
        // ignoring case in the same hash bucket.
        return Objects.hash(groupName.toLowerCase(Locale.ROOT), directoryId);
    }

    @Override
    public String toString() {
        return groupName + " in directory " + directoryId;
    }
}
