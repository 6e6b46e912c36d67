package com.priritor.samlwrapper.api;

import java.util.List;

/**
 * The configuration of one SAML identity provider the SAML library works with.
 */
public interface SAMLWrapperIdpConfiguration {

    /** The {@code Comparison} of a {@code RequestedAuthnContext}; {@code none} sends no requested context. */
    enum AuthnContextComparisonType {
        none, exact, minimum, maximum, better
    }

    boolean isUseUrlFromRequest();

    // read by the SAML engine (com.priritor.samlwrapper.impl.SamlServiceProvider)

    /** The IdP's entity ID. */
    String getIdpId();

    String getPostBindingURL();

    String getRedirectBindingURL();

    String getPostBindingLogoutURL();

    String getRedirectBindingLogoutURL();

    String getPostBindingLogoutResponseURL();

    String getRedirectBindingLogoutResponseURL();

    SAMLWrapper.Binding getSelectedLoginBinding();

    SAMLWrapper.Binding getSelectedLogoutBinding();

    boolean isSingleLoutoutEnabled();

    /** The IdP's signing certificates (PEM). */
    List<String> getCertificatePEMs();

    /** Issuers accepted besides the IdP's entity ID. */
    List<String> getAcceptedIssuers();

    /** Whether a message signed with a certificate out of its validity period is refused. */
    boolean isCheckCertificateValidity();

    boolean isValidateAudience();

    boolean isValidateDestination();

    /** The SP URL the IdP is to use instead of the SP's own (e.g. behind a proxy); empty for none. */
    String getRequestUrlOverride();

    String getRelayStateParameterName();

    boolean isSignRequests();

    SAMLWrapper.NameIdFormat getNameIdFormatInRequest();

    AuthnContextComparisonType getAuthnContextComparisonType();

    List<String> getAuthnContextClassRefs();

    List<String> getAuthnContextDeclRefs();

    SAMLWrapper.ProtocolBindingOfResponse getProtocolBindingOfResponse();

    boolean isAcceptUnsignedLogoutRequest();

    boolean isAcceptUnsignedLogoutResponse();

    boolean isAcceptLogoutRequestWithoutSessionIndex();

    boolean isSendLogoutResponseAfterLogoutRequest();

    boolean isSignLogoutResponse();

    SAMLWrapperConfiguration.TrueFalseNone getWantAssertionsSigned();

    SAMLWrapperConfiguration.TrueFalseNone getAuthnRequestsSigned();

    boolean isIncludeSigningCertificateInMetadata();

    boolean isIncludeEncryptionCertificateInMetadata();

    boolean isIncludeLogoutUrlInMetadata();

    boolean isEnableUserReactivation();

    String getFindByAttributeName();
}
