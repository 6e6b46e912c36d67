/*
 * Validates OIDC provider settings on top of the shared and common OAuth2 checks, adding the
 * fields OidcRunningIdpConfiguration relies on. Issuer, key-store URL and response mode are
 * required, scopes must include openid, and user-info endpoints are checked only when fetching
 * user info is switched on. A missing well-known URL and a disabled nonce check are reported only
 * as advisory notices.
 */
package com.priritor.atlasplugins.samlsso.configuration.validation;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.oidcandoauth.OidcAndOAuthCommonHelpers;

import de.priritor.commons.util.CollectionUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.config.AttributeTransformationConfigValidator;
import de.priritor.usersync.api.UserSyncService;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
@ExportAsService(OidcIdpConfigurationDataValidator.class)
public class OidcIdpConfigurationDataValidator extends CommonIdpConfigurationDataValidator<OidcIdpConfigurationData> {

    @Inject
    public OidcIdpConfigurationDataValidator(AttributeTransformationConfigValidator attributeTransformationConfigValidator, UserSyncService userSyncService) {
        super(attributeTransformationConfigValidator, userSyncService);
    }

    @Override
    public ValidationResult validate(@Nonnull OidcIdpConfigurationData oidcIdpConfigurationData, @Nonnull ConfigurationData configurationData) {
        ValidationResult result = super.validate(oidcIdpConfigurationData, configurationData);

        OidcAndOAuthCommonHelpers.validateOAuth2Basics(oidcIdpConfigurationData, configurationData, result);
        // With fetchUserInfo off, the endpoint list is not examined at all, even if it holds
        // invalid entries.
        if ( oidcIdpConfigurationData.fetchUserInfo ) {
            if ( CollectionUtil.isNullOrEmpty(oidcIdpConfigurationData.userInfoEndpoints) ) {
                result.add("userInfoEndpoints", "When fetching the user info, you must provide the userInfo endpoint url");
            } else {
                result.add("userInfoEndpoints", OidcAndOAuthCommonHelpers.validateUserInfoEndpoints(oidcIdpConfigurationData));
            }
        }

        // Uses contains, so openid passes at any position, e.g. [email, openid]; the match is
        // exact and case-sensitive, so OpenID fails.
        if ( CollectionUtil.isNullOrEmpty(oidcIdpConfigurationData.scopes) ) {
            result.add("scopes", "You must add openid at least for scopes");
        } else if (!oidcIdpConfigurationData.scopes.contains("openid")) {
            result.add("scopes", "You must add openid as the first scope!");
        }

        if ( StringUtil.isNullOrEmpty(oidcIdpConfigurationData.issuer) ) {
            result.add("issuer", "Issuer cannot be empty");
        }

        // The running OIDC configuration builds its JWK provider from this URL.
        if ( StringUtil.isNullOrEmpty(oidcIdpConfigurationData.urlForJwtKeyStore) ) {
            result.add("urlForJwtKeyStore", "You must provide the url of the JWT key store");
        }

        if ( StringUtil.isNullOrEmpty(oidcIdpConfigurationData.wellKnownUrl) ) {
            result.add("wellKnownUrl", null, "While you can also add the needed urls below by hand, we recommend to add the well-known-url and using the import");
        }

        // Same restriction as for OAuth2: CONNECTOR alone passes here and is checked by the base
        // class.
        if ( oidcIdpConfigurationData.userUpdateMethod == CommonIdpConfigurationData.UserUpdateMethod.SAML || oidcIdpConfigurationData.userUpdateMethod == CommonIdpConfigurationData.UserUpdateMethod.CONNECTORANDSAML) {
            result.add("userUpdateMethod", "Update from SAML (and Connector) is not available for Oidc.");
        }

        // Matches getResponseMode being declared @Nonnull in the running configuration.
        if ( StringUtil.isNullOrEmpty(oidcIdpConfigurationData.responseMode) ) {
            result.add("responseMode", "You must set a response_mode. Choose 'form_post' when in doubt");
        }

        // Advisory only when the nonce check is disabled; keeping it on needs no further setting
        // here.
        if ( !oidcIdpConfigurationData.sendAndVerifyNonce ) {
            result.add("sendAndVerifyNonce", null, "Keeping this setting is usually a good idea. Disable it only if you know what you are doing.");
        }

        return result;
    }
}
