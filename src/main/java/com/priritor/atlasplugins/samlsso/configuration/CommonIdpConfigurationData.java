package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcIdpConfigurationData;

import de.priritor.retransform.config.AttributeTransformationConfig;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The stored configuration of one identity provider, whatever its protocol (JSON, public fields). Its JSON tells
 * the protocol in {@code protocolType}; without it, it is a SAML IdP (configurations from before OIDC).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "protocolType",
        defaultImpl = SamlIdpConfigurationData.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value = SamlIdpConfigurationData.class, name = "SAML"),
        @JsonSubTypes.Type(value = OidcIdpConfigurationData.class, name = "OIDC"),
        @JsonSubTypes.Type(value = OAuth2IdpConfigurationData.class, name = "OAU2")})
public abstract class CommonIdpConfigurationData {

    /** Where a user's details are updated from at login. */
    public enum UserUpdateMethod {
        /** Not updated. */
        NONE,
        /** From the attributes of the login (SAML only). */
        SAML,
        /** By the User Sync connector {@code userSyncConnectorUID}. */
        CONNECTOR,
        /** By the connector, then from the SAML attributes. */
        CONNECTORANDSAML
    }

    public Integer id;
    public Integer weight;
    public String name;
    public IdPType idpType = IdPType.OTHER;
    public String idpButtonText;
    public boolean shouldDisplayIdpButtonOnLoginPage;
    public boolean shouldSendLoginHint;
    public String loginHintParameterName;
    public boolean enableAdditionalAuthentication;
    public boolean hidePasswordFieldForAdditionalAuthentication;
    public String findByAttributeName;
    public UserUpdateMethod userUpdateMethod = UserUpdateMethod.NONE;
    public String userSyncConnectorUID;
    public List<AttributeTransformationConfig> attributeTransformations = new ArrayList<>();
    /** How the user is looked up from the login's attributes; {@code null}: by {@code findByAttributeName}. */
    public AttributeTransformationConfig userLookUpTransformation;
    /** How the user is looked up in the User Sync connector. */
    public AttributeTransformationConfig userSyncLookupTransformation;

    /** The protocol; in JSON the type of the IdP configuration. */
    @Nonnull
    public abstract ProtocolType getProtocolType();
}
