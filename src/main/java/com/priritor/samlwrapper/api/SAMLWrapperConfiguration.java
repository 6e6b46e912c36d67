package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.metadata.MetadataInformation;

import javax.annotation.Nullable;

/**
 * The service provider side of the SAML configuration the SAML library works with.
 */
public interface SAMLWrapperConfiguration {

    /** A tri-state setting: on, off, or not stated (the attribute is left out). */
    enum TrueFalseNone {
        TRUE, FALSE, NONE
    }

    // read by the SAML engine (com.priritor.samlwrapper.impl.SamlServiceProvider)

    /** Seconds of clock difference allowed when checking the times of SAML messages. */
    int getClockSkew();

    /** The SP's entity ID, the audience its assertions must name; null if none is configured (SAML cannot work). */
    @Nullable
    default String getEntityId() {
        return null;
    }

    /** The SP's private key (PKCS#8 PEM) for signing requests and decrypting assertions; null if it has none. */
    @Nullable
    default String getPrivateKeyPEM() {
        return null;
    }

    /** The SP's certificate (PEM) of that key, for its metadata; null if it has none. */
    @Nullable
    default String getCertificatePEM() {
        return null;
    }

    /** The organisation and contacts of the SP metadata; null for none. */
    @Nullable
    default MetadataInformation getMetadataInformation() {
        return null;
    }
}
