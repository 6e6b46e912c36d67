package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The record of one SSO login (SAML, OIDC or OAuth 2): its status, where it came from and went to, the user and
 * the IdP's messages. Kept by the {@link AuthenticationTrackerRepository}; the members with a default body are
 * only kept by stored trackers.
 */
public interface AuthenticationTracker extends SAMLAuthenticationTracker {

    @Nullable
    @Override
    String getTrackerId();

    @Nonnull
    Status getStatus();

    void setStatus(@Nonnull Status status);

    @Nullable
    String getSelectionMethod();

    void setSelectionMethod(@Nullable String selectionMethod);

    /** The URL the user wanted when the login started. */
    @Nullable
    String getOriginalUrl();

    void setOriginalUrl(@Nullable String originalUrl);

    /** The URL the user was sent to after the login. */
    @Nullable
    String getFullRedirectUrl();

    void setFullRedirectUrl(@Nullable String fullRedirectUrl);

    void setUserId(@Nullable String userId);

    @Nullable
    String getFullName();

    void setFullName(@Nullable String fullName);

    @Nullable
    String getEmailAddress();

    void setEmailAddress(@Nullable String emailAddress);

    boolean isCreatedUser();

    void setCreatedUser(boolean created);

    boolean isUpdatedUser();

    void setUpdatedUser(boolean updated);

    @Nullable
    String getConfirmationMessage();

    void setConfirmationMessage(@Nullable String confirmationMessage);

    void setProtocolType(@Nullable ProtocolType type);

    @Nullable
    String getProtocolType();

    boolean isConfirmed();

    void setConfirmed(boolean confirmed);

    void setClientId(@Nullable String clientId);

    @Nullable
    String getClientId();

    void setNonce(@Nullable String nonce);

    @Nullable
    String getNonce();

    /** The PKCE code verifier sent with the login, if any. */
    @Nullable
    String getCodeVerifier();

    void setCodeVerifier(@Nullable String codeVerifier);

    void setIdToken(@Nullable String idToken);

    @Nullable
    String getIdToken();

    @Nullable
    SingleLogoutStatus getSingleLogoutStatus();

    void setSingleLogoutStatus(@Nonnull SingleLogoutStatus singleLogoutStatus);

    // kept by stored trackers only

    @Nullable
    default String getStatusMessage() {
        return null;
    }

    default void setStatusMessage(@Nullable String statusMessage) {
    }

    @Nullable
    default SamlStatus getSamlStatus() {
        return null;
    }

    default void setSamlStatus(@Nonnull SamlStatus samlStatus) {
    }

    /** The ID of the AuthnRequest sent, which the Response must answer. */
    @Nullable
    default String getSamlRequestId() {
        return null;
    }

    default void setSamlRequestId(@Nullable String samlRequestId) {
    }

    /** The ID of the LogoutRequest sent, which the LogoutResponse must answer. */
    @Nullable
    default String getSamlLogoutRequestId() {
        return null;
    }

    default void setSamlLogoutRequestId(@Nullable String samlLogoutRequestId) {
    }

    /** Where a change of the status is mailed to, if anywhere. */
    @Nullable
    default String getNotificationMail() {
        return null;
    }

    default void setNotificationMail(@Nullable String notificationMail) {
    }

    default long getCreated() {
        return 0;
    }

    default long getLastModified() {
        return 0;
    }

    /** Keeps what the IdP said about the user. */
    default void setLoginInformation(@Nullable LoginInformation loginInformation) {
    }

    /** A tracker that only logs and keeps its values in memory, e.g. for tests of the IdP selection. */
    @Nonnull
    static AuthenticationTracker createDummy() {
        return new AuthenticationTrackerImpl(null);
    }
}
