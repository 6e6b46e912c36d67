package de.priritor.usersync.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.data.StructuredData;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A group in the connector's external system: its id, its name and its raw data as JSON (for Groovy checks).
 * Two groups are equal if their ids are.
 */
public class ConnectorGroup {

    private final String id;
    private final String name;
    private final String groupData;

    @JsonCreator
    public ConnectorGroup(@Nonnull @JsonProperty("id") String id, @Nonnull @JsonProperty("name") String name,
                          @Nullable @JsonProperty("groupData") String groupData) {
        this.id = id;
        this.name = name;
        this.groupData = groupData == null ? "{}" : groupData;
    }

    public ConnectorGroup(@Nonnull String id, @Nonnull String name) {
        this(id, name, null);
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public String getName() {
        return name;
    }

    /**
     * @return the group as the external system returned it, as JSON; {@code {}} if unknown
     */
    @Nonnull
    public String getGroupData() {
        return groupData;
    }

    /**
     * @return {@link #getGroupData()} parsed
     */
    @Nonnull
    public StructuredData getGroupDataAsStructuredData() {
        return StructuredData.parseJson(groupData);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return id.equals(((ConnectorGroup) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
    }
}
