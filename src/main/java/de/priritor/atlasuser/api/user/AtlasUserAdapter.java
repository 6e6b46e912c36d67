package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.impl.AttributeIndex;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads and writes the host's users as {@link AtlasUser}s: find, search, index, create, update, copy or move,
 * delete, and apply a function to all users of a directory. Writes take a {@code simulate} flag: a simulation
 * changes nothing and returns the result the write would have. {@code knownAttributes} names the attributes the
 * caller works with (null: all); users are always read with all their attributes, so it is only a hint.
 */
public interface AtlasUserAdapter {

    /** What {@code createOrUpdate} does with a matching user found in another directory than the target one. */
    enum CopyBehaviour {
        /** Create a copy in the target directory; the user stays where it is. */
        COPY,
        /** Create the user in the target directory and delete it from the other one. */
        MOVE
    }

    /** See {@link #readFirstUniqueUser(AtlasUserReference, AttributeIndex, Collection)}. */
    @Nonnull
    default AtlasUserResult readFirstUniqueUser(@Nonnull AtlasUserReference reference) {
        return readFirstUniqueUser(reference, null, null);
    }

    /** See {@link #readFirstUniqueUser(AtlasUserReference, AttributeIndex, Collection)}. */
    @Nonnull
    default AtlasUserResult readFirstUniqueUser(@Nonnull AtlasUserReference reference,
            @Nullable Collection<String> knownAttributes) {
        return readFirstUniqueUser(reference, null, knownAttributes);
    }

    /**
     * Reads the user the reference finds: the first directory holding a match decides, a second match there fails
     * (NOT_UNIQUE); none fails with NOT_FOUND. The index, if it covers the reference, replaces the search. The
     * operation of a found user is NONE, the user is the initial and the resulting one.
     */
    @Nonnull
    AtlasUserResult readFirstUniqueUser(@Nonnull AtlasUserReference reference, @Nullable AttributeIndex attributeIndex,
            @Nullable Collection<String> knownAttributes);

    /** The users matching the filter, sorted; stops early (and says so) when the handle is cancelled. */
    @Nonnull
    UserSearchResult search(@Nonnull SearchFilter searchFilter, @Nonnull SortBy sortBy, @Nonnull CancelHandle cancelHandle)
            throws InvalidSearchFilterException, AtlasUserOperationFailedException, DirectoryNotFoundException;

    /** Maps each value of the attribute to its user in the directory, for fast reads in a run over many users. */
    @Nonnull
    AttributeIndex buildIndex(long directoryId, @Nonnull String attributeName, @Nonnull CancelHandle cancelHandle)
            throws AtlasUserOperationFailedException, AttributeNotSearchableException, AttributeNotUniqueException;

    /** Not simulated, with the current time. */
    @Nonnull
    default AtlasUserResult createOrUpdate(@Nonnull AtlasUser atlasUser, @Nonnull CopyBehaviour copyBehaviour,
            @Nullable Collection<String> knownAttributes) {
        return createOrUpdate(atlasUser, copyBehaviour, System.currentTimeMillis(), null, knownAttributes, false);
    }

    /**
     * Updates the user the reference finds in its directory, or else adds it there: as a copy (or a move) of the
     * first matching user of another directory with the given attributes on top, or new. Stamps the user with
     * the timestamp; the index learns added users.
     */
    @Nonnull
    AtlasUserResult createOrUpdate(@Nonnull AtlasUser atlasUser, @Nonnull CopyBehaviour copyBehaviour, long timestamp,
            @Nullable AttributeIndex attributeIndex, @Nullable Collection<String> knownAttributes, boolean simulate);

    /** Not simulated, with the current time. */
    @Nonnull
    default AtlasUserResult update(@Nonnull AtlasUser atlasUser, @Nullable Collection<String> knownAttributes) {
        return update(atlasUser, System.currentTimeMillis(), knownAttributes, false);
    }

    /** With the current time. */
    @Nonnull
    default AtlasUserResult update(@Nonnull AtlasUser atlasUser, @Nullable Collection<String> knownAttributes,
            boolean simulate) {
        return update(atlasUser, System.currentTimeMillis(), knownAttributes, simulate);
    }

    /**
     * Sets the attributes the user has (no values: removes the attribute) on the user its reference finds and
     * stamps it with the timestamp. UPDATED if anything changed, else NOT_MODIFIED.
     */
    @Nonnull
    AtlasUserResult update(@Nonnull AtlasUser atlasUser, long timestamp, @Nullable Collection<String> knownAttributes,
            boolean simulate);

    /** Deletes the user the reference finds. */
    @Nonnull
    AtlasUserResult delete(@Nonnull AtlasUserReference reference, boolean simulate);

    /** See {@link #applyToAll(long, AtlasUserFunction, AtlasUserStatusObject, Collection, boolean)}. */
    default void applyToAll(long directoryId, @Nonnull AtlasUserFunction function,
            @Nonnull AtlasUserStatusObject statusObject, boolean simulate)
            throws DirectoryNotFoundException, AtlasUserOperationFailedException {
        applyToAll(directoryId, function, statusObject, null, simulate);
    }

    /**
     * Applies the function to each user of the directory, in name order, until the status object is cancelled.
     * A function failing on a user adds a FAILED result and the run goes on.
     */
    void applyToAll(long directoryId, @Nonnull AtlasUserFunction function, @Nonnull AtlasUserStatusObject statusObject,
            @Nullable Collection<String> knownAttributes, boolean simulate)
            throws DirectoryNotFoundException, AtlasUserOperationFailedException;
}
