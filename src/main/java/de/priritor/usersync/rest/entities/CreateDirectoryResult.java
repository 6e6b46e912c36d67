package de.priritor.usersync.rest.entities;

import javax.annotation.Nonnull;

/**
 * The id of a directory just created and the directories to select from now.
 */
public class CreateDirectoryResult {
    private final long directoryId;
    @Nonnull
    private final DirectorySelection directorySelection;

    public CreateDirectoryResult(long directoryId, @Nonnull DirectorySelection directorySelection) {
        this.directoryId = directoryId;
        this.directorySelection = directorySelection;
    }

    public long getDirectoryId() {
        return directoryId;
    }

    @Nonnull
    public DirectorySelection getDirectorySelection() {
        return directorySelection;
    }
}
