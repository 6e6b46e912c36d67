/*
 * Validates OAuth2 provider settings by running the shared checks, then the common OAuth2 basics
 * from OidcAndOAuthCommonHelpers, then rules specific to plain OAuth2, all written into the one
 * result returned. Unlike the OIDC validator, it requires a user-info endpoint whether or not
 * fetchUserInfo is set.
 */
package com.priritor.atlasplugins.samlsso.configuration.validation;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;
import com.priritor.atlasplugins.samlsso.oidcandoauth.OidcAndOAuthCommonHelpers;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2.PkceType;

import de.priritor.commons.util.CollectionUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.config.AttributeTransformationConfigValidator;
import de.priritor.usersync.api.UserSyncService;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Validator is used to validate the configuration of {@link OAuth2IdpConfigurationData}
 */
@Component
@ExportAsService(OAuthIdpConfigurationDataValidator.class)
public class OAuthIdpConfigurationDataValidator extends CommonIdpConfigurationDataValidator<OAuth2IdpConfigurationData> {

    @Inject
    protected OAuthIdpConfigurationDataValidator(AttributeTransformationConfigValidator attributeTransformationConfigValidator,
                                                 UserSyncService userSyncService) {
        super(attributeTransformationConfigValidator, userSyncService);
    }

    @Override
    public ValidationResult validate(OAuth2IdpConfigurationData oauthConfig, ConfigurationData configurationData) {
        // The base result is reused, so shared and OAuth2-specific findings come back together.
        ValidationResult result = super.validate(oauthConfig, configurationData);

        // Adds its findings straight into result rather than returning a separate one.
        OidcAndOAuthCommonHelpers.validateOAuth2Basics(oauthConfig, configurationData, result);
        // A present list is passed to the helper and its nested result attached under the same key
        // used for the missing-list error.
        if (CollectionUtil.isNullOrEmpty(oauthConfig.userInfoEndpoints)) {
            result.add("userInfoEndpoints", "You must add a user information endpoint");
        } else {
            result.add("userInfoEndpoints", OidcAndOAuthCommonHelpers.validateUserInfoEndpoints(oauthConfig));
        }

        // Missing scopes only produce an advisory notice, not an error.
        if (CollectionUtil.isNullOrEmpty(oauthConfig.scopes)) {
            result.add("scopes", null, "You might want to request some scope(s). You can find this in API docs of your OAuth2 provider.");
        }

        // Only update methods that need SAML data are rejected; CONNECTOR alone passes here and is
        // checked by the base class.
        if (oauthConfig.userUpdateMethod == CommonIdpConfigurationData.UserUpdateMethod.SAML || oauthConfig.userUpdateMethod == CommonIdpConfigurationData.UserUpdateMethod.CONNECTORANDSAML) {
            result.add("userUpdateMethod", "Update from SAML (and Connector) is not available for OAuth2.");
        }

        // The PKCE method is checked only when PKCE is on: null is an error, PLAIN gives an
        // advisory notice, and any other value passes.
        if (oauthConfig.usePkce && oauthConfig.pkceMethod == null) {
            result.add("pkceMethod", "PKCE method is null");
        }
        if (oauthConfig.usePkce && oauthConfig.pkceMethod == PkceType.PLAIN) {
            result.add("pkceMethod", null, "Unless you have good reason to use 'plain', we suggest to stick to SHA-256");
        }

        // Only null is rejected; an empty custom scheme passes.
        if (oauthConfig.authScheme == null) {
            result.add("authScheme", "The auth scheme is null. Please choose one of the provided options or add a custom one");
        }


        return result;
    }
}
