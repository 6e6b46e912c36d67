/*
 * Copies a directory's id, name, description and three state flags in the constructor, so the JSON
 * shows the directory as it was when the entity was built, not later changes.
 */
package de.priritor.usersync.rest.entities;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A directory with its state as the directory pages show it.
 */
public class ExtendedDirectoryEntity {
    private final long id;
    @Nonnull
    private final String name;
    @Nullable
    private final String description;
    private final boolean atlasUser;
    private final boolean active;
    private final boolean writable;

    public ExtendedDirectoryEntity(@Nonnull AtlasUserDirectory directory) {
        this.id = directory.getId();
        this.name = directory.getName();
        this.description = directory.getDescription();
        // The same flag DirectorySelection filters on when not all directories are included; true
        // marks directories User Sync manages.
        this.atlasUser = directory.isAtlasUser();
        this.active = directory.isActive();
        this.writable = directory.isWritable();
    }

    public long getId() {
        return id;
    }

    @Nonnull
    public String getName() {
        return name;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public boolean isAtlasUser() {
        return atlasUser;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isWritable() {
        return writable;
    }
}
