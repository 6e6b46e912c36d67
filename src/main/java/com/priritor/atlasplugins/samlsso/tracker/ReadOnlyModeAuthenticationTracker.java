/*
 * Stands in for a stored authentication tracker while the system is in read-only mode; the
 * repository's create returns it instead of writing a row. Every getter reports a fixed value:
 * error status, the shared error tracker id, null for text fields, false for flags and NONE for
 * single logout. Every setter discards its argument, so no sequence of calls can change what it
 * reports.
 */
package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.samlwrapper.api.tracker.DummyAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import javax.annotation.Nonnull;

public class ReadOnlyModeAuthenticationTracker extends DummyAuthenticationTracker implements AuthenticationTracker {

    public ReadOnlyModeAuthenticationTracker() {
        // Hands the base class a fixed explanatory message and null; this class keeps nothing
        // else.
        super("Trackers are not available in read only mode", null);
    }

    @Override
    public String getTrackerId() {
        // Reports the same id as ErrorAuthenticationTracker, so code that checks for the error
        // tracker id treats this tracker the same way.
        return ErrorAuthenticationTracker.ERROR_TRACKER_ID;
    }

    @Override
    public SAMLAuthenticationTracker.Status getStatus() {
        // Always ERROR, because setStatus below ignores its argument; a caller that sets any other
        // status still reads ERROR back.
        return SAMLAuthenticationTracker.Status.ERROR;
    }

    @Override
    public void setStatus(SAMLAuthenticationTracker.Status newStatus) {

    }

    @Override
    public String getSelectionMethod() {
        return null;
    }

    @Override
    public void setSelectionMethod(String selectionMethod) {

    }

    @Override
    public String getOriginalUrl() {
        return null;
    }

    @Override
    public void setOriginalUrl(String originalUrl) {

    }

    @Override
    public String getFullRedirectUrl() {
        return null;
    }

    @Override
    public void setFullRedirectUrl(String fullRedirectUrl) {

    }

    @Override
    public void setUserId(String userId) {

    }

    @Override
    public String getUserId() {
        return null;
    }

    @Override
    public void setFullName(String fullName) {

    }

    @Override
    public String getFullName() {
        return null;
    }

    @Override
    public void setEmailAddress(String emailAddress) {

    }

    @Override
    public String getEmailAddress() {
        return null;
    }


    @Override
    public boolean isCreatedUser() {
        return false;
    }

    @Override
    public void setCreatedUser(boolean created) {

    }


    @Override
    public boolean isUpdatedUser() {
        return false;
    }

    @Override
    public void setUpdatedUser(boolean updated) {

    }

    @Override
    public String getConfirmationMessage() {
        return null;
    }

    @Override
    public void setConfirmationMessage(String confirmationMessage) {

    }



    @Override
    public void setProtocolType(ProtocolType type) {

    }

    @Override
    public String getProtocolType() {
        return null;
    }

    @Override
    public boolean isConfirmed() {
        return false;
    }

    @Override
    public void setConfirmed(boolean confirmed) {

    }

    @Override
    public void setClientId(String clientId) {

    }

    @Override
    public String getClientId() {
        return null;
    }

    @Override
    public void setNonce(String nonce) {

    }

    @Override
    public String getNonce() {
        return null;
    }

    @Override
    public void setCodeVerifier(String codeVerifier) {

    }

    @Override
    public String getCodeVerifier() {
        return null;
    }

    @Override
    public void setIdToken(String idToken) {

    }

    @Override
    public String getIdToken() {
        return null;
    }

    @Override
    public SAMLAuthenticationTracker.SingleLogoutStatus getSingleLogoutStatus() {
        return SingleLogoutStatus.NONE;
    }

    public void setSingleLogoutStatus(@Nonnull SAMLAuthenticationTracker.SingleLogoutStatus singleLogoutStatus) {

    }

}
