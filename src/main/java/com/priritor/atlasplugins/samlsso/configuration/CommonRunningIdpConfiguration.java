/*
 * Wraps the stored configuration of one identity provider and exposes its settings to the running
 * plug-in. Subclasses add protocol specifics, including the IdP's own identifier. Each getter
 * reads the wrapped data object when called, so changes made to that object show up without
 * rebuilding this wrapper. The user adapter may be null.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.retransform.config.AttributeTransformationConfig;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An identity provider as the running plug-in uses it, built from its stored configuration.
 */
public abstract class CommonRunningIdpConfiguration {

    /**
     * Kept private so subclasses go through the getters, which apply defaults such as the weight.
     */
    private final CommonIdpConfigurationData data;
    @Nullable
    protected final AtlasUserAdapter atlasUserAdapter;

    protected CommonRunningIdpConfiguration(@Nonnull CommonIdpConfigurationData data, @Nullable AtlasUserAdapter atlasUserAdapter) {
        this.data = data;
        this.atlasUserAdapter = atlasUserAdapter;
    }

    /** The id the IdP has at the IdP: its entity ID (SAML) or the client ID (OIDC, OAuth 2). */
    public abstract String getIdpId();

    public Integer getId() {
        return data.id;
    }

    public int getWeight() {
        // A weight missing from the stored JSON counts as 0 instead of causing a
        // NullPointerException on unboxing.
        return data.weight == null ? 0 : data.weight;
    }

    public String getName() {
        return data.name;
    }

    @Nullable
    public String getIdpButtonText() {
        return data.idpButtonText;
    }

    public boolean shouldDisplayIdpButtonOnLoginPage() {
        return data.shouldDisplayIdpButtonOnLoginPage;
    }

    public boolean shouldSendLoginHint() {
        return data.shouldSendLoginHint;
    }

    @Nullable
    public String getLoginHintParameterName() {
        return data.loginHintParameterName;
    }

    public boolean isEnableAdditionalAuthentication() {
        return data.enableAdditionalAuthentication;
    }

    public boolean isHidePasswordFieldForAdditionalAuthentication() {
        return data.hidePasswordFieldForAdditionalAuthentication;
    }

    public IdPType getIdpType() {
        return data.idpType;
    }

    @Nonnull
    public ProtocolType getProtocolType() {
        // Delegates to the concrete data subclass, so the protocol follows the type the JSON was
        // read as.
        return data.getProtocolType();
    }

    public CommonIdpConfigurationData.UserUpdateMethod getUserUpdateMethod() {
        return data.userUpdateMethod;
    }

    @Nullable
    public AttributeTransformationConfig getUserLookUpTransformationConfig() {
        return data.userLookUpTransformation;
    }

    @Nullable
    public AttributeTransformationConfig getUserSyncLookupTransformationConfig() {
        return data.userSyncLookupTransformation;
    }
}
