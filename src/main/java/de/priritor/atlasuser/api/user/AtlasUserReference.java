package de.priritor.atlasuser.api.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.annotation.Nonnull;

/** Finds a user: the user of the directory whose attribute has the value (case-insensitive). */
public final class AtlasUserReference {

    /** Directory id meaning "the first directory, by position, holding a matching user". */
    public static final long ANY_DIRECTORY = -3L;

    private final String attributeName;
    private final String attributeValue;
    private final long directoryId;

    @JsonCreator
    private AtlasUserReference(@JsonProperty("attributeName") String attributeName,
            @JsonProperty("attributeValue") String attributeValue, @JsonProperty("directoryId") long directoryId) {
        this.attributeName = Objects.requireNonNull(attributeName, "attributeName");
        this.attributeValue = Objects.requireNonNull(attributeValue, "attributeValue");
        this.directoryId = directoryId;
    }

    /** A reference to the user whose attribute has the value, in the directory ({@value #ANY_DIRECTORY}: any). */
    @Nonnull
    public static AtlasUserReference create(@Nonnull String attributeName, @Nonnull String attributeValue, long directoryId) {
        return new AtlasUserReference(attributeName, attributeValue, directoryId);
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AtlasUserReference && ((AtlasUserReference) o).attributeName.equals(attributeName)
                && ((AtlasUserReference) o).attributeValue.equals(attributeValue)
                && ((AtlasUserReference) o).directoryId == directoryId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(attributeName, attributeValue, directoryId);
    }

    @Override
    public String toString() {
        return attributeName + "=" + attributeValue + " in directory " + (directoryId == ANY_DIRECTORY ? "any" : directoryId);
    }
}
