/*
 * Declares the ActiveObjects entity behind each stored authentication tracker: one row of the
 * TRACKER table, keyed by the string TRACKERID, with accessors that ActiveObjects maps to columns.
 * The repository inserts rows with the @NotNull columns filled and queries by SAML_REQUEST_ID,
 * SAML_LOGOUT_REQUEST_ID, USER_ID and TRACKERID. It filters, orders and deletes by CREATED and
 * LAST_MODIFIED. The remaining columns hold free text, JSON strings and flags.
 */
package com.priritor.atlasplugins.samlsso.tracker.activeobjects;

import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import net.java.ao.RawEntity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * A RawEntity with a String key means the id is supplied from outside; the repository either
 * generates it or takes it from the caller.
 */
@Table("TRACKER")
public interface AoAuthenticationTracker extends RawEntity<String> {

    /**
     * The key is given at creation through a DBParam and has no setter here.
     */
    @NotNull
    @PrimaryKey("TRACKERID")
    @StringLength(255)
    String getTrackerId();

    /**
     * Limited to 255 characters, which is why the repository truncates lookup values to 255 before
     * matching.
     */
    @StringLength(255)
    String getSamlRequestId();

    void setSamlRequestId(String samlRequestId);

    @StringLength(255)
    String getSamlLogoutRequestId();
    void setSamlLogoutRequestId(String samlLogoutRequestId);

    @NotNull
    long getCreated();

    void setCreated(long created);

    /**
     * Indexed because cleanup deletes by this column and find filters and orders by it.
     */
    @NotNull
    @Indexed
    long getLastModified();

    void setLastModified(long lastModified);

    @NotNull
    SAMLAuthenticationTracker.Status getStatus();

    void setStatus(SAMLAuthenticationTracker.Status status);

    /**
     * A length of -1 is the ActiveObjects marker for unlimited-length text, used for the JSON and
     * URL columns below.
     */
    @StringLength(-1)
    void setStatusMessage(String statusMessage);
    String getStatusMessage();

    @NotNull
    SAMLAuthenticationTracker.SamlStatus getSamlStatus();

    void setSamlStatus(SAMLAuthenticationTracker.SamlStatus samlStatus);

    SAMLAuthenticationTracker.SingleLogoutStatus getSingleLogoutStatus();

    void setSingleLogoutStatus(SAMLAuthenticationTracker.SingleLogoutStatus singleLogoutStatus);

    void setNotificationMail(String notificationMail);
    String getNotificationMail();

    @StringLength(-1)
    void setIncomingRelayState(String incomingRelayState);
    String getIncomingRelayState();

    @StringLength(-1)
    String getOutgoingRelayState();
    void setOutgoingRelayState(String outgoingRelayState);


    @StringLength(-1)
    String getSelectionMethod();
    void setSelectionMethod(String selectionMethod);

    @StringLength(-1)
    @Deprecated
    String getSamlRequest();

    @Deprecated
    void setSamlRequest(String samlRequest);

    @StringLength(-1)
    @Deprecated
    String getSamlResponse();

    @Deprecated
    void setSamlResponse(String samlResponse);

    @StringLength(-1)
    String getSamlMessageInformationJson();

    void setSamlMessageInformationJson(String samlMessageInformationJson);

    @StringLength(-1)
    String getDecryptedSamlResponse();

    void setDecryptedSamlResponse(String decryptedSamlResponse);

    /**
     * Flags that create does not supply.
     */
    boolean isUpdatedUser();

    void setUpdatedUser(boolean updatedUser);

    boolean isCreatedUser();
    void setCreatedUser(boolean createdUser);

    @StringLength(-1)
    String getOriginalUrl();

    void setOriginalUrl(String originalUrl);

    @StringLength(-1)
    String getFullRedirectUrl();
    void setFullRedirectUrl(String fullRedirectUrl);

    @StringLength(-1)
    void setUserId(String userId);
    String getUserId();

    @StringLength(-1)
    void setFullName(String fullName);
    String getFullName();

    @StringLength(-1)
    void setEmailAddress(String emailAddress);
    String getEmailAddress();


    @StringLength(-1)
    void setLoginInformationJson(String loginInformationJson);
    String getLoginInformationJson();
    @StringLength(-1)
    void setATResultJson(String atResultJson);
    String getATResultJson();

    @StringLength(-1)
    void setConnectorResultJson(String connectorResultJson);
    String getConnectorResultJson();

    @StringLength(-1)
    void setULookupATCResultJson(String uLookupATCResultJson);
    String getULookupATCResultJson();

    @StringLength(-1)
    void setCLookupATCResultJson(String cLookupATCResultJson);
    String getCLookupATCResultJson();

    @StringLength(-1)
    void setSAMLResultJson(String samlResultJson);
    String getSAMLResultJson();

    @StringLength(-1)
    void setMessageJson(String messageJson);
    String getMessageJson();

    @StringLength(-1)
    void setExceptionInfoJson(String exceptionInfoJson);
    String getExceptionInfoJson();

    @StringLength(-1)
    void setRequestInfoJson(String requestInfoJson);
    String getRequestInfoJson();


    @StringLength(-1)
    void setConfirmationMessage(String confirmationMessage);
    String getConfirmationMessage();

    void setConfirmed(boolean confirmed);
    boolean isConfirmed();

    @StringLength(-1)
    void setNonce(String nonce);
    String getNonce();

    @StringLength(-1)
    void setClientId(String clientId);
    String getClientId();

    /**
     * Protocol type has two columns: one mapped from the enum and limited to 4 characters, and a
     * separate string column limited to 10.
     */
    @StringLength(4)
    void setProtocolType(ProtocolType protocolType);


    ProtocolType getProtocolType();
    @StringLength(10)
    void setProtocolTypeString(String protocolTypeString);
    String getProtocolTypeString();
    @StringLength(-1)
    void setCodeVerifier(String codeVerifier);
    String getCodeVerifier();

    @StringLength(-1)
    void setIdToken(String idToken);
    String getIdToken();

}
