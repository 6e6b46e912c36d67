/*
 * Holds one login's values in plain fields, each accessor reading or writing its own field, and
 * writes each logged step through the given logger, prefixed with the tracker id when there is
 * one. The status message and creation time are kept. The SAML status, request IDs, notification
 * mail, last-modified time and login information fall to the interface's defaults, so their
 * setters have no effect and their getters give null or 0.
 */
package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/** A tracker in memory only: logs each step and keeps its values until it is dropped. */
public class AuthenticationTrackerImpl implements AuthenticationTracker {

    /**
     * Null for the tracker made by createDummy, in which case add logs without a prefix.
     */
    private final String trackerId;
    /**
     * Set once at construction and returned by getCreated instead of the interface's 0.
     */
    private final long created = System.currentTimeMillis();
    /**
     * A new tracker starts NEW, the status that reauthenticate requires.
     */
    private Status status = Status.NEW;
    /**
     * Kept here, unlike the interface's default, so in-memory trackers can hand their failure
     * message to the error page.
     */
    private String statusMessage;
    private String selectionMethod;
    private String originalUrl;
    private String fullRedirectUrl;
    private String userId;
    private String fullName;
    private String emailAddress;
    private boolean createdUser;
    private boolean updatedUser;
    private String confirmationMessage;
    private String protocolType;
    private boolean confirmed;
    private String clientId;
    private String nonce;
    private String codeVerifier;
    private String idToken;
    /**
     * Starts as NONE rather than null, so getSingleLogoutStatus returns a value before it is first
     * set.
     */
    private SingleLogoutStatus singleLogoutStatus = SingleLogoutStatus.NONE;

    public AuthenticationTrackerImpl(@Nullable String trackerId) {
        this.trackerId = trackerId;
    }

    @Override
    public void add(@Nonnull Logger logger, @Nonnull Level level, @Nonnull String format, Object... arguments) {
        FormattingTuple message = MessageFormatter.arrayFormat(format, arguments);
        String text = trackerId == null ? message.getMessage() : "[" + trackerId + "] " + message.getMessage();
        level.log(logger, text, message.getThrowable());
    }

    @Nullable
    @Override
    public String getTrackerId() {
        return trackerId;
    }

    @Nonnull
    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public void setStatus(@Nonnull Status status) {
        // There is no transition check, so any status may follow any other, and callers such as
        // fail decide the order.
        this.status = status;
    }

    @Nullable
    @Override
    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public void setStatusMessage(@Nullable String statusMessage) {
        this.statusMessage = statusMessage;
    }

    @Override
    public String getSelectionMethod() {
        return selectionMethod;
    }

    @Override
    public void setSelectionMethod(String selectionMethod) {
        this.selectionMethod = selectionMethod;
    }

    @Override
    public String getOriginalUrl() {
        return originalUrl;
    }

    @Override
    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }

    @Override
    public String getFullRedirectUrl() {
        return fullRedirectUrl;
    }

    @Override
    public void setFullRedirectUrl(String fullRedirectUrl) {
        this.fullRedirectUrl = fullRedirectUrl;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public boolean isCreatedUser() {
        return createdUser;
    }

    @Override
    public void setCreatedUser(boolean created) {
        this.createdUser = created;
    }

    @Override
    public boolean isUpdatedUser() {
        return updatedUser;
    }

    @Override
    public void setUpdatedUser(boolean updated) {
        this.updatedUser = updated;
    }

    @Override
    public String getConfirmationMessage() {
        return confirmationMessage;
    }

    @Override
    public void setConfirmationMessage(String confirmationMessage) {
        this.confirmationMessage = confirmationMessage;
    }

    @Override
    public void setProtocolType(ProtocolType type) {
        // Stored as the enum name, so ProtocolType.SAML becomes "SAML"; null clears it.
        this.protocolType = type == null ? null : type.name();
    }

    @Override
    public String getProtocolType() {
        return protocolType;
    }

    @Override
    public boolean isConfirmed() {
        return confirmed;
    }

    @Override
    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    @Override
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    @Override
    public String getNonce() {
        return nonce;
    }

    @Override
    public String getCodeVerifier() {
        return codeVerifier;
    }

    @Override
    public void setCodeVerifier(String codeVerifier) {
        this.codeVerifier = codeVerifier;
    }

    @Override
    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    @Override
    public String getIdToken() {
        return idToken;
    }

    @Override
    public SingleLogoutStatus getSingleLogoutStatus() {
        return singleLogoutStatus;
    }

    @Override
    public void setSingleLogoutStatus(@Nonnull SingleLogoutStatus singleLogoutStatus) {
        this.singleLogoutStatus = singleLogoutStatus;
    }

    @Override
    public long getCreated() {
        return created;
    }

    @Override
    public String toString() {
        // For example, "AuthenticationTracker null (NEW)" for a fresh dummy tracker.
        return "AuthenticationTracker " + trackerId + " (" + status + ")";
    }
}
