/*
 * Immutable value object for the outcome of syncing one user. It holds optional transformation
 * results, an optional user-store result, a message, an id and an operation. The constructor
 * derives the operation and the id when they are not given, and isSuccess is computed from
 * whichever of the two results is present.
 */
package de.priritor.usersync.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.TransformationResults;
import de.priritor.usersync.util.UserSyncUtils;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Container to store information for a result of an operation for an external system and a matching {@link AtlasUser}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"success", "operation", "transformationResults", "atlasUserResult"})
public class ImmutableSyncUserResult implements SyncUserResult {

    private final AtlasUserResult atlasUserResult;
    private final TransformationResults transformationResults;
    private final String message;
    private final int id;
    private final AtlasUserResult.Operation operation;

    public ImmutableSyncUserResult(@Nullable TransformationResults transformationResults,
                                   @Nullable AtlasUserResult atlasUserResult,
                                   @Nullable String message,
                                   @Nullable Integer id,
                                   @Nullable AtlasUserResult.Operation operation) {
        this.transformationResults = transformationResults;
        this.atlasUserResult = atlasUserResult;
        this.message = message;
        // Precedence: an explicit operation wins; otherwise a transformation that dropped
        // everything gives FILTERED; otherwise a missing user result gives NONE; otherwise the
        // user result's own operation is used. For example, a null operation with transformation
        // results whose isDropAll is true yields FILTERED whatever the user result holds.
        if (operation != null)
            this.operation = operation;
        else if (transformationResults != null && transformationResults.isDropAll())
            this.operation = AtlasUserResult.Operation.FILTERED;
        else if (atlasUserResult == null)
            this.operation = AtlasUserResult.Operation.NONE;
        else this.operation = atlasUserResult.getOperation();

        // A null id falls back to the UNKNOWN_ID constant.
        if (id == null)
            this.id = UNKNOWN_ID;
        else
            this.id = id;
    }

    // Copies another result under a new id. The other's operation is passed explicitly, so it is
    // kept as is rather than derived again.
    public ImmutableSyncUserResult(SyncUserResult other, int id) {
        this(other.getTransformationResults(), other.getAtlasUserResult(), other.getMessage(), id, other.getOperation());
    }

    @Override
    @Nullable
    public AtlasUserResult getAtlasUserResult() {
        return atlasUserResult;
    }

    @Override
    @Nullable
    public TransformationResults getTransformationResults() {
        return transformationResults;
    }

    @Override
    public boolean isSuccess() {
        // The user result decides when present. Otherwise a transformation that dropped the record
        // counts as success, and with neither result the outcome is failure.
        if (atlasUserResult != null) {
            return UserSyncUtils.checkSuccess(atlasUserResult);
        } else if (transformationResults != null)
            return transformationResults.isDropAll();
        return false;
    }

    @Override
    @Nullable
    public String getMessage() {
        return message;
    }


    @Override
    public int getId() {
        return id;
    }

    /**
     * Returns the operation.</br>
     * The operation will never be {@code null}, {@link AtlasUserResult.Operation#FILTERED} (if the {@link AtlasUser} has been filtered out during record
     * transformation) or {@link AtlasUserResult.Operation#NONE} (if the user hasn't been processed at all).
     */
    @Override
    @Nonnull
    public AtlasUserResult.Operation getOperation() {
        return operation;
    }
}
