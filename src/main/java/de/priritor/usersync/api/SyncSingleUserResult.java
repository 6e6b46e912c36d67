package de.priritor.usersync.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.priritor.atlasuser.api.ExceptionInfo;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.usersync.external.api.model.ExternalSyncSingleUserResult;
import de.priritor.usersync.util.UserSyncUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Abstraction for one representation of the outcome of a sync attempt for a user from an external identity system.
 *
 */
@JsonPropertyOrder({ "status", "transformationResults", "updateUserResult" })
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SyncSingleUserResult implements GenericUserSyncResult, ExternalSyncSingleUserResult {

    /**
     * Status recording whether the user was disabled, modified, etc.
     */
    public enum ResultingUserStatus {
        /** User was active before and is disabled now */
        DISABLED,
        /** Not modified, not disabled */
        NOT_MODIFIED,
        /** Modified */
        MODIFIED,
        /** an error occured, see {@link SyncSingleUserResult#getAtlasUserResult()} and maybe {@link SyncSingleUserResult#getErrorMessage()} for details */
        OTHER
    }

    // All fields are final and set once in the constructor; an instance cannot change after it is
    // built.
    private final AtlasUserResult atlasUserResult;
    private final String errorMessage;
    private final TransformationResults transformationResults;
    private final Status status;
    private final Map<String, ?> userAttributes;
    private final ExceptionInfo exceptionInfo;
    private final ResultingUserStatus resultingUserStatus;
    

    /**
     * Create a SyncSingleUserResult representing a found user with its attributes and transformation results.
     *
     * @param userAttributes
     * @param transformationResults
     * @param atlasUserResult
     * @return
     */
    public static SyncSingleUserResult createFound( Map<String, List<String>> userAttributes, TransformationResults transformationResults,
            AtlasUserResult atlasUserResult ) {
        // The resulting user status is derived from atlasUserResult; a null atlasUserResult yields
        // OTHER.
        return new SyncSingleUserResult( Status.FOUND, userAttributes, transformationResults, atlasUserResult, null, null, concludeResultingUserStatus(atlasUserResult) );
    }

    // A null result, or any result that is unsuccessful or reports not found, gives OTHER. A
    // successful result gives DISABLED, MODIFIED or NOT_MODIFIED.
    private static ResultingUserStatus concludeResultingUserStatus(@Nullable AtlasUserResult updateUserResult) {
        if (updateUserResult == null)
            return ResultingUserStatus.OTHER;
        if (UserSyncUtils.checkSuccess(updateUserResult) && !updateUserResult.isNotFound()) {
            Optional<AtlasUser> oInitialUser = updateUserResult.getInitialUser();
            Optional<AtlasUser> oResultingUser = updateUserResult.getResultingUser();
            // The disable check applies only when both snapshots are present; otherwise the result
            // falls through to the modified check.
            if (oInitialUser.isPresent() && oResultingUser.isPresent()) {
                AtlasUser initialUser = oInitialUser.get();
                AtlasUser resultingUser = oResultingUser.get();
                // An active-to-inactive change wins over isModified. For example, initial active,
                // resulting inactive and isModified true gives DISABLED, not MODIFIED.
                if (initialUser.isActive() && !resultingUser.isActive())
                    return ResultingUserStatus.DISABLED;
            }
            if (updateUserResult.isModified()) {
                return ResultingUserStatus.MODIFIED;
            } else {
                return ResultingUserStatus.NOT_MODIFIED;
            }
        } else {
            return ResultingUserStatus.OTHER;
        }
    }

    /**
     * Create a SyncSingleUserResult representing a found user.
     *
     * @param updateUserResult
     * @return
     */
    public static SyncSingleUserResult createFound( AtlasUserResult updateUserResult ) {
        // Null attributes become an empty map in the constructor; transformation results stay
        // null.
        return new SyncSingleUserResult( Status.FOUND, null, null, updateUserResult, null, null, concludeResultingUserStatus(updateUserResult) );
    }

    /**
     * Create a SyncSingleUserResult representing a successful exclusion due to tranformation results or otherwise.
     *
     * @param userAttributes
     * @param transformationResults
     * @return
     */
    public static SyncSingleUserResult createFiltered( Map<String, List<String>> userAttributes, TransformationResults transformationResults ) {
        // Filtered results always report OTHER, whatever happened to the user.
        return new SyncSingleUserResult( Status.FILTERED, userAttributes, transformationResults, null, null, null, ResultingUserStatus.OTHER );
    }

    /**
     * Create a SyncSingleUserResult representing a successful exclusion due to an added or modified directory on the AtlasUser atlasUser.
     *
     * @param atlasUserResult
     * @return
     */
    public static SyncSingleUserResult createFiltered( Map<String, List<String>> userAttributes, AtlasUserResult atlasUserResult,
            TransformationResults transformationResults ) {
        // OTHER is reported even when atlasUserResult shows a modification; only the FOUND and
        // NOT_FOUND factories derive the status.
        return new SyncSingleUserResult( Status.FILTERED, userAttributes, transformationResults, atlasUserResult, null, null, ResultingUserStatus.OTHER );
    }

    /**
     * Create a SyncSingleUserResult representing a successful exclusion prior to transformations.
     *
     * @param userAttributes
     * @return
     */
    public static SyncSingleUserResult createPreFiltered( Map<String, ?> userAttributes ) {
        return new SyncSingleUserResult( Status.PREFILTERED, userAttributes, null, null, null, null, ResultingUserStatus.OTHER );
    }

    /**
     * Create a SyncSingleUserResult representing a successful exclusion prior to transformations with an added or modified directory.
     *
     * @param userAttributes
     * @return
     */
    public static SyncSingleUserResult createPreFiltered( Map<String, ?> userAttributes, AtlasUserResult updateUserResult ) {
        return new SyncSingleUserResult( Status.PREFILTERED, userAttributes, null, updateUserResult, null, null, ResultingUserStatus.OTHER );
    }

    /**
     * Create a SyncSingleUserResult representing a user which was found but the result was not unique.
     *
     * @return
     */
    public static SyncSingleUserResult createNotUnique() {
        return new SyncSingleUserResult( Status.NOT_UNIQUE, null, null, null, null, null, ResultingUserStatus.OTHER );
    }

    /**
     * Create a SyncSingleUserResult representing a user which was not found.
     *
     * @return
     */
    public static SyncSingleUserResult createNotFound() {
        return new SyncSingleUserResult( Status.NOT_FOUND, null, null, null, null, null, ResultingUserStatus.OTHER  );
    }

    /**
     * Create a SyncSingleUserResult representing a user which was not found,
     * but the reason is a disabled user, which may be given as a separate result in disableResult.
     *
     * @return
     */
    public static SyncSingleUserResult createNotFound(@Nullable AtlasUserResult disableResult) {
        // Unlike the other NOT_FOUND factories, the status is derived here, so a user disabled by
        // disableResult reports DISABLED. A null disableResult gives OTHER.
        return new SyncSingleUserResult(Status.NOT_FOUND, null, null, disableResult, null, null, concludeResultingUserStatus(disableResult) );
    }

    /**
     * Create a SyncSingleUserResult representing a user which was not found.
     *
     * @param errorMessage
     * @param exception
     * @return
     */
    public static SyncSingleUserResult createNotFound( @Nullable String errorMessage, @Nullable Exception exception ) {
        // exceptionInfo is filled only when an exception is given; errorMessage is passed through
        // even if null.
        if( exception != null ) {
            return new SyncSingleUserResult( Status.NOT_FOUND, null, null, null, errorMessage, ExceptionInfo.from( exception ), ResultingUserStatus.OTHER  );
        }
        return new SyncSingleUserResult( Status.NOT_FOUND, null, null, null, errorMessage, null, ResultingUserStatus.OTHER );
    }

    /**
     * Create a SyncSingleUserResult representing an unexpected status.
     *
     * @param message
     * @return
     */
    public static SyncSingleUserResult createOther( String message ) {
        return new SyncSingleUserResult( Status.OTHER, null, null, null, message, null, ResultingUserStatus.OTHER );
    }

    /**
     * Create a SyncSingleUserResult representing a general problem during the attempt of a single user sync.
     *
     * @param errorMessage
     * @return
     */
    public static SyncSingleUserResult createFailure( @Nonnull String errorMessage ) {
        return new SyncSingleUserResult( Status.FAILED, null, null, null, errorMessage, null, ResultingUserStatus.OTHER );
    }

    /**
     * Create a SyncSingleUserResult representing a general problem during the attempt of a single user sync.
     *
     * @param e
     * @return
     */
    public static SyncSingleUserResult createFailure( @Nullable Exception e ) {
        if( e == null ) {
            // A null exception gets the fixed message "Undefined error", so errorMessage is never
            // null on this path.
            return new SyncSingleUserResult( Status.FAILED, null, null, null, "Undefined error", null, ResultingUserStatus.OTHER );
        }
        // getMessage may return null, so errorMessage can be null here, while exceptionInfo is
        // always set.
        return new SyncSingleUserResult( Status.FAILED, null, null, null, e.getMessage(), createExceptionInfo( e ), ResultingUserStatus.OTHER );
    }

    /**
     * Create a SyncSingleUserResult representing either a found user or a failure.
     * The decision is based on the AtlasUserResult of the SyncUserResult.
     *
     * @param findUserResult
     * @param syncUserResult
     * @return
     */
    public static SyncSingleUserResult createFoundOrFailed(@Nonnull FindUserResult findUserResult, @Nonnull SyncUserResult syncUserResult) {
        // Attributes are taken only when the StructuredData is a map; otherwise null is passed and
        // the constructor turns it into an empty map.
        Map<String, ?> attributesFromConnector = null;
        if(findUserResult.getAttributesFromConnector().isMap()) {
            attributesFromConnector = findUserResult.getAttributesFromConnector().asMap();
        }
        TransformationResults transformationResults = syncUserResult.getTransformationResults();
        AtlasUserResult atlasUserResult =  syncUserResult.getAtlasUserResult();
        // Starts as FAILED and becomes FOUND only when checkSuccess accepts the result. The
        // message from syncUserResult is kept in both cases, and exceptionInfo is always null.
        Status status = Status.FAILED;
        if(UserSyncUtils.checkSuccess(atlasUserResult)) {
            status = Status.FOUND;
        }

        return new SyncSingleUserResult(status, attributesFromConnector, transformationResults, atlasUserResult, syncUserResult.getMessage(), null, concludeResultingUserStatus(atlasUserResult) );
    }

    /**
     * Create a SyncSingleUserResult representing a general problem during the attempt of a single user sync.
     *
     * @param messagePrefix
     * @param e
     * @return
     */
    public static SyncSingleUserResult createFailure( @Nullable String messagePrefix, @Nonnull Exception e ) {
        // The message is built as prefix, message, class and first stack frame. For example,
        // prefix "Lookup", message "timeout" and an IOException give "Lookup: timeout: class
        // java.io.IOException at " followed by the first frame.
        String prefix = "";
        if(messagePrefix!=null) {
            prefix = messagePrefix + ": " ;
        }
        String stackTraceLine = "";
        StackTraceElement[] stackTraceElements = e.getStackTrace();
        // With an empty stack trace the message simply ends with " at ".
        if(stackTraceElements.length>0) {
            stackTraceLine = stackTraceElements[0].toString();
        }
        String exMessage = "";
        if(e.getMessage() != null) {
            exMessage = e.getMessage()+ ": ";
        }
        // The class is concatenated through Class.toString, which adds the leading "class " or
        // "interface ".
        return new SyncSingleUserResult( Status.FAILED, null, null, null, prefix+exMessage+e.getClass()+" at "+ stackTraceLine, createExceptionInfo( e ), ResultingUserStatus.OTHER);
    }

    // Jackson uses this constructor to deserialize, so the @JsonProperty names must match the JSON
    // keys. A missing userAttributes key still yields an empty map.
    @JsonCreator
    public SyncSingleUserResult( @Nonnull @JsonProperty("status") Status status,
            @Nullable @JsonProperty("userAttributes") Map<String, ?> userAttributes,
            @Nullable @JsonProperty("transformationResults") TransformationResults transformationResults,
            @Nullable @JsonProperty("atlasUserResult") AtlasUserResult atlasUserResult,
            @Nullable @JsonProperty("errorMessage") String errorMessage,
            @Nullable @JsonProperty("exceptionInfo") ExceptionInfo exceptionInfo,
            @Nullable @JsonProperty("resultingUserStatus") ResultingUserStatus resultingUserStatus) {
        this.status = status;
        // userAttributes is never null, so with NON_NULL inclusion it is always serialized, if
        // only as an empty object.
        if(userAttributes==null) {
            this.userAttributes = Collections.emptyMap();
        }
        else {
            this.userAttributes = userAttributes;
        }
        this.transformationResults = transformationResults;
        this.atlasUserResult = atlasUserResult;
        this.errorMessage = errorMessage;
        this.exceptionInfo = exceptionInfo;
        this.resultingUserStatus = resultingUserStatus;
    }

    @Nullable
    @Override
    public AtlasUserResult getAtlasUserResult() {
        return this.atlasUserResult;
    }

    @Nullable
    public String getErrorMessage() {
        return this.errorMessage;
    }

    @Nullable
    @Override
    public TransformationResults getTransformationResults() {
        return this.transformationResults;
    }

    @Nullable
    public ExceptionInfo getExceptionInfo() {
        return exceptionInfo;
    }

    @Nonnull
    @Override
    public Status getStatus() {
        return this.status;
    }

    // Never null; an empty map when no attributes were given.
    public Map<String, ?> getUserAttributes() {
        return userAttributes;
    }

    // Returns null for a null exception; the failure factories can pass it through without their
    // own check.
    @Nullable
    private static ExceptionInfo createExceptionInfo( Exception ex ) {
        if( ex != null ) {
            return ExceptionInfo.from( ex );
        }
        return null;
    }

    @Nonnull
    public ResultingUserStatus getResultingUserStatus() {
        return resultingUserStatus;
    }
}
