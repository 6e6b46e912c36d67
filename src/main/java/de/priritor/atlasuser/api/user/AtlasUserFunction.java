package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.AtlasUserStatusObject;

import java.util.Optional;

import javax.annotation.Nonnull;

/** Applied to each user of a directory by {@link AtlasUserAdapter#applyToAll}; it adds its results itself. */
@FunctionalInterface
public interface AtlasUserFunction {

    /** Does its work on the user (simulating if asked to); the result, or empty if it did nothing. */
    @Nonnull
    Optional<AtlasUserResult> apply(@Nonnull AtlasUser atlasUser, @Nonnull AtlasUserStatusObject atlasUserStatusObject,
            boolean simulate);
}
