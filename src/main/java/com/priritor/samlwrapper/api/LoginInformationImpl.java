/*
 * Holds what a SAML login said about the user: name ID, attributes, issuer, relay state and
 * session index. All of these are kept in final fields set once by the constructor. Every value
 * except the attributes may be null.
 */
package com.priritor.samlwrapper.api;

import de.priritor.commons.data.StructuredData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link LoginInformation} (serialised to JSON in the authentication tracker).
 */
public class LoginInformationImpl implements LoginInformation {

    private final String nameId;
    private final StructuredData attributes;
    private final String issuer;
    private final String relayState;
    private final String sessionIndex;

    public LoginInformationImpl(@Nullable String nameId, @Nullable StructuredData attributes, @Nullable String issuer,
                                @Nullable String relayState, @Nullable String sessionIndex) {
        this.nameId = nameId;
        // A null attribute set becomes an empty StructuredData, so getAttributes keeps its Nonnull
        // promise and callers never need a null check.
        this.attributes = attributes == null ? StructuredData.create() : attributes;
        this.issuer = issuer;
        this.relayState = relayState;
        this.sessionIndex = sessionIndex;
    }

    @Nullable
    @Override
    public String getNameId() {
        return nameId;
    }

    @Nonnull
    @Override
    public StructuredData getAttributes() {
        return attributes;
    }

    @Nullable
    @Override
    public String getIssuer() {
        return issuer;
    }

    @Nullable
    @Override
    public String getRelayState() {
        return relayState;
    }

    @Nullable
    @Override
    public String getSessionIndex() {
        return sessionIndex;
    }
}
