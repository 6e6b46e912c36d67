/*
 * Collects directory values, starting from the defaults of a new directory: id -1, an empty
 * description, active and writable, and not managed by this library. build passes them to
 * AtlasUserDirectory's constructor, which applies its own null handling.
 */
package de.priritor.atlasuser.api.directory;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Builds an {@link AtlasUserDirectory} to create or update. */
public final class AtlasUserDirectoryBuilder {

    private long id = -1L;
    private String name;
    private String description = "";
    private boolean active = true;
    private boolean writable = true;
    private boolean atlasUser;
    private final Map<String, String> attributes = new HashMap<>();

    AtlasUserDirectoryBuilder() {
    }

    /**
     * Starts from an existing directory, so an update keeps every value it does not set; active,
     * writable and atlasUser have no setter and keep the copied values.
     */
    AtlasUserDirectoryBuilder(AtlasUserDirectory directory) {
        id = directory.getId();
        name = directory.getName();
        description = directory.getDescription();
        active = directory.isActive();
        writable = directory.isWritable();
        atlasUser = directory.isAtlasUser();
        attributes.putAll(directory.getAttributes());
    }

    @Nonnull
    public AtlasUserDirectoryBuilder id(long id) {
        this.id = id;
        return this;
    }

    @Nonnull
    public AtlasUserDirectoryBuilder name(@Nullable String name) {
        this.name = name;
        return this;
    }

    @Nonnull
    public AtlasUserDirectoryBuilder description(@Nullable String description) {
        // A null description becomes an empty string in build, because the directory's constructor
        // replaces null with "".
        this.description = description;
        return this;
    }

    /** An attribute of the directory. */
    @Nonnull
    public AtlasUserDirectoryBuilder with(@Nonnull String key, @Nonnull String value) {
        attributes.put(key, value);
        return this;
    }

    @Nonnull
    public AtlasUserDirectory build() {
        // The directory takes its own copy of the attribute map, so later with() calls leave
        // directories that were already built unchanged.
        return new AtlasUserDirectory(id, name, description, active, writable, atlasUser, attributes);
    }
}
