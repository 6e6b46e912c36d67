/*
 * Holds the settings of one SAML identity provider in public fields that are bound to JSON. The
 * initializers give the values a new object starts with, and an object read from JSON keeps them
 * for any key the JSON lacks: POST login binding, logout disabled, no NameID format, audience
 * validation on, every other boolean off and every list empty. The constructor sets the inherited
 * user update method to SAML, and getProtocolType reports SAML.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The stored configuration of a SAML identity provider (JSON, public fields).
 */
public class SamlIdpConfigurationData extends CommonIdpConfigurationData {

    /** The binding of single logout; {@code DISABLE} turns it off. */
    public enum LogoutBinding {
        /**
         * DISABLE is the starting value of selectedLogoutBinding below, so single logout stays off
         * until a binding is chosen.
         */
        DISABLE, POST, REDIRECT
    }

    /** The IdP's entity ID (issuer). */
    public String idpId;
    /**
     * The POST and redirect URLs are kept side by side; the selected bindings below pick which of
     * them are used.
     */
    public String postBindingURL;
    public String postBindingLogoutURL;
    public String postBindingLogoutResponseURL;
    public String redirectBindingURL;
    public String redirectBindingLogoutURL;
    public String redirectBindingLogoutResponseURL;
    public String requestUrlOverride;
    public String relayStateParameterName;
    /**
     * Login and logout bindings are chosen independently: login starts at POST while logout starts
     * disabled.
     */
    public SAMLWrapper.Binding selectedLoginBinding = SAMLWrapper.Binding.POST;
    public LogoutBinding selectedLogoutBinding = LogoutBinding.DISABLE;
    public SAMLWrapper.NameIdFormat nameIdFormatInRequest = SAMLWrapper.NameIdFormat.NONE;
    public SAMLWrapper.ProtocolBindingOfResponse protocolBindingOfResponse = SAMLWrapper.ProtocolBindingOfResponse.NONE;
    /**
     * This enum's "no value" constant is the lower-case none, unlike the upper-case NONE of the
     * other enums here.
     */
    public SAMLWrapperIdpConfiguration.AuthnContextComparisonType authnContextComparisonType = SAMLWrapperIdpConfiguration.AuthnContextComparisonType.none;
    /**
     * The signing wishes are three-valued and start at NONE rather than at a boolean false.
     */
    public SAMLWrapperConfiguration.TrueFalseNone wantAssertionsSigned = SAMLWrapperConfiguration.TrueFalseNone.NONE;
    public SAMLWrapperConfiguration.TrueFalseNone authnRequestsSigned = SAMLWrapperConfiguration.TrueFalseNone.NONE;
    /** PEM certificates the IdP signs with. */
    public List<String> certificates = new ArrayList<>();
    public List<String> groupsForNewUsers = new ArrayList<>();
    public List<String> groupsForNewSdCustomers = new ArrayList<>();
    public List<String> organizationsForNewSdCustomers = new ArrayList<>();
    public List<String> authnContextClassRefs = new ArrayList<>();
    public List<String> authnContextDeclRefs = new ArrayList<>();
    /**
     * Declared as a Collection, unlike the List fields around it.
     */
    public Collection<String> acceptedIssuers = new ArrayList<>();
    /**
     * A boxed Long, so it can be null, which is its starting value.
     */
    public Long directoryIdForNewUsers;
    public boolean useUrlFromRequest;
    public boolean signRequests;
    public boolean acceptUnsignedLogoutResponse;
    public boolean signLogoutResponse;
    public boolean acceptUnsignedLogoutRequest;
    public boolean acceptLogoutRequestWithoutSessionIndex;
    public boolean sendLogoutResponseAfterLogoutRequest;
    public boolean denyMessagesSignedWithExpiredCertificates;
    /**
     * The only boolean here that starts true; all the others start false.
     */
    public boolean isValidateAudience = true;
    public boolean isValidateDestination;
    public boolean enableUserReactivation;
    public boolean addNonExistingGroups;
    public boolean removeFromGroups;
    public boolean addNonExistingOrganizations;
    public boolean enableUserCreation;
    public boolean enableUserRenaming;
    public boolean updateExisting;
    public boolean includeSigningCertificateInMetadata;
    public boolean includeEncryptionCertificateInMetadata;
    public boolean includeLogoutUrlInMetadata;
    public boolean includeUrlInRelayState;
    public boolean forceAuthenticationForAdditionalAuthentication;
    public boolean useMetadataxml;
    public boolean autoReloadMetadata;

    public SamlIdpConfigurationData() {
        // JSON binding runs after construction, so a stored userUpdateMethod key still replaces
        // this SAML value.
        userUpdateMethod = UserUpdateMethod.SAML;
    }

    @Nonnull
    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.SAML;
    }
}
