package de.priritor.usersync.api;

import de.priritor.commons.data.StructuredData;
import de.priritor.usersync.api.exception.UserFindFailedException;
import de.priritor.usersync.external.api.model.ExternalSyncSingleUserResult;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Used to communicate result of the action in on of the SyncSingleUser*Action classes.
 *
 */
public class FindUserResult {
    //Values to share to the next action class e.g. UpdateUserAction
    private final StructuredData attributesFromConnector;
    //Object storing error information (if present).
    private final Exception exception;
    //Result status of the action
    private final ExternalSyncSingleUserResult.Status status;

    /**
     * "declined due to filter rules" case.
     *
     * @param syncAttributesWithUnassignedInternal
     * @return
     */
    public static FindUserResult filtered(StructuredData syncAttributesWithUnassignedInternal ) {
        return new FindUserResult(ExternalSyncSingleUserResult.Status.FILTERED, syncAttributesWithUnassignedInternal, null );
    }

    /**
     * Differs from filtered only in its status, PREFILTERED instead of FILTERED; the attributes
     * are kept the same way.
     */
    public static FindUserResult preFiltered( StructuredData syncAttributesWithUnassignedInternal ) {
        return new FindUserResult(ExternalSyncSingleUserResult.Status.PREFILTERED, syncAttributesWithUnassignedInternal, null );
    }

    /**
     * Connector has found precisely one user.
     *
     * Used by connector factories.
     *
     * @param attributesFromConnector
     * @return
     */
    public static FindUserResult found( StructuredData attributesFromConnector ) {
        return new FindUserResult(ExternalSyncSingleUserResult.Status.FOUND, attributesFromConnector, null );
    }

    /**
     * In most cases a failure here is caused by a failure in the external systm
     *
     * @param ex Exception causing the failure
     * @return
     */
    public static FindUserResult failed( Exception ex ) {
        return new FindUserResult(ExternalSyncSingleUserResult.Status.FAILED, null, ex );
    }

    /**
     * In most cases a failure here is caused by a failure in the external systm
     *
     * @param message description of failure
     * @return
     */
    public static FindUserResult failed( @Nullable String message ) {
        // A null message is still wrapped in an exception, so both failed variants always carry a
        // non-null exception.
        return new FindUserResult(ExternalSyncSingleUserResult.Status.FAILED, null, new UserFindFailedException(message) );
    }

    /**
     * Very probably the connector has not found the user at all.
     *
     * @return
     */
    public static FindUserResult notFound() {
        return new FindUserResult(ExternalSyncSingleUserResult.Status.NOT_FOUND, null, null );
    }

    /**
     * Carries no attributes and no exception; it differs from notFound only in its status.
     */
    public static FindUserResult notUnique() {
        return new FindUserResult(ExternalSyncSingleUserResult.Status.NOT_UNIQUE, null, null );
    }


    /**
     * Instances are built only through the static factories, and each of them fixes the status.
     */
    private FindUserResult(@Nonnull ExternalSyncSingleUserResult.Status status, @Nullable StructuredData attributesFromConnector,
            @Nullable Exception exception ) {
        this.status = status;
        // A null attribute set is replaced with an empty StructuredData, so
        // getAttributesFromConnector never returns null, even for failed, notFound and notUnique
        // results.
        if(attributesFromConnector==null) {
            this.attributesFromConnector = StructuredData.create();
        }
        else {
            this.attributesFromConnector = attributesFromConnector;
        }
        this.exception = exception;
    }


    @Nonnull
    public StructuredData getAttributesFromConnector() {
        return attributesFromConnector;
    }

    @Nullable
    public Exception getException() {
        return exception;
    }

    public ExternalSyncSingleUserResult.Status getStatus() {
        return status;
    }
}
