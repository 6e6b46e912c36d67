package de.priritor.usersync.api;

import de.priritor.atlasuser.api.user.AtlasUserResult;

import javax.annotation.Nullable;

/**
 * The outcome of syncing one user: how the attributes were transformed and what happened to the local user.
 */
public interface GenericUserSyncResult {

    /**
     * @return the result of creating, updating or disabling the local user, or null if it was not touched
     */
    @Nullable
    AtlasUserResult getAtlasUserResult();

    /**
     * @return the results of the attribute transformations, or null if there were none
     */
    @Nullable
    TransformationResults getTransformationResults();
}
