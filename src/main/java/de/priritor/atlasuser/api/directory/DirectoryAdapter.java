package de.priritor.atlasuser.api.directory;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The host's user directories, in position order: read them, and create, update and delete "atlasuser" ones. */
public interface DirectoryAdapter {

    @Nullable
    AtlasUserDirectory get(long directoryId);

    /** The directories of the name (ignoring case). */
    @Nonnull
    List<AtlasUserDirectory> get(@Nonnull String name);

    /** Creates an active, writable internal directory managed by this library, at the last position. */
    @Nonnull
    AtlasUserDirectory create(@Nonnull AtlasUserDirectory directory) throws DirectoryNameExistsAlreadyException;

    /** Sets name, description and the given attributes of the internal directory of the id. */
    @Nonnull
    AtlasUserDirectory update(@Nonnull AtlasUserDirectory directory)
            throws DirectoryNotFoundException, InvalidOperationException, DirectoryNameExistsAlreadyException;

    /** Deletes a directory managed by this library with its users and groups; others are refused. */
    void delete(long directoryId)
            throws DirectoryNotFoundException, InvalidOperationException, AtlasUserOperationFailedException;

    boolean exists(long directoryId);

    boolean isActive(long directoryId);

    /** Whether users can be created and updated in the directory. */
    boolean isWritable(long directoryId);

    @Nonnull
    List<AtlasUserDirectory> getDirectories();

    /** The directories managed by this library. */
    @Nonnull
    List<AtlasUserDirectory> getAtlasUserDirectories();

    /** The active and writable directories. */
    @Nonnull
    List<AtlasUserDirectory> getWritableDirectories();

    /** The id of the first active, writable directory; -1 if there is none. */
    long getFirstWritableDirectoryId();

    /** The lowest directory id; -1 if there is no directory. */
    long getLowestDirectoryId();
}
