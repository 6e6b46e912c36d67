package de.priritor.atlasuser.api.directory;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A user directory of the host: id, name, description, whether it is active and writable, whether this library
 * manages it ("atlasuser" directory), and its attributes. Written by its id (-1: not yet created).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class AtlasUserDirectory {

    private final long id;
    private final String name;
    private final String description;
    private final boolean active;
    private final boolean writable;
    private final boolean atlasUser;
    private final Map<String, String> attributes;

    @JsonCreator
    public AtlasUserDirectory(@JsonProperty("id") @Nullable Long id, @JsonProperty("name") @Nullable String name,
            @JsonProperty("description") @Nullable String description, @JsonProperty("active") boolean active,
            @JsonProperty("writable") boolean writable, @JsonProperty("atlasUser") boolean atlasUser,
            @JsonProperty("attributes") @Nullable Map<String, String> attributes) {
        this.id = id == null ? -1L : id;
        this.name = name;
        this.description = description == null ? "" : description;
        this.active = active;
        this.writable = writable;
        this.atlasUser = atlasUser;
        this.attributes = attributes == null ? Map.of() : Map.copyOf(attributes);
    }

    @Nonnull
    public static AtlasUserDirectoryBuilder builder() {
        return new AtlasUserDirectoryBuilder();
    }

    /** A builder holding the values of the directory. */
    @Nonnull
    public static AtlasUserDirectoryBuilder builder(@Nonnull AtlasUserDirectory directory) {
        return new AtlasUserDirectoryBuilder(directory);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Nonnull
    public String getDescription() {
        return description;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isWritable() {
        return writable;
    }

    /** Whether the directory was created by (and is managed by) this library. */
    public boolean isAtlasUser() {
        return atlasUser;
    }

    @Nonnull
    public Map<String, String> getAttributes() {
        return attributes;
    }
}
