/*
 * Checks a whole ConfigurationData and gathers the findings in one ValidationResult tree, keyed
 * like the data's fields. Each IdP is passed, with the whole configuration as context, to the
 * validator that matches its class. The e-mail and header selection rules must have a valid
 * regular expression and name an existing IdP id. The redirection regex lists and the numeric and
 * logout settings are checked last. The lists are read without null checks, as the loader leaves
 * them non-null.
 */
package com.priritor.atlasplugins.samlsso.configuration.validation;

import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.EmailDomainIdpId;
import com.priritor.atlasplugins.samlsso.configuration.HeaderValueIdpId;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oidc.OidcIdpConfigurationData;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.commons.validate.api.Validator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Validates a whole configuration: each IdP by the validator of its protocol (under
 * {@code idpConfigurations/<index>}), unique IdP ids, the IdP selection rules and the regular expressions of the
 * redirection settings.
 */
@Component
public class ConfigurationDataValidator implements Validator<ConfigurationData, Void> {

    /**
     * Shared by the e-mail and header rules when their idpId matches no IdP.
     */
    private static final String MSG_NO_SUCH_IDP = "There is no IdP with this id";

    private final SamlIdpConfigurationDataValidator samlValidator;
    private final OidcIdpConfigurationDataValidator oidcValidator;
    private final OAuthIdpConfigurationDataValidator oauthValidator;

    @Inject
    public ConfigurationDataValidator(SamlIdpConfigurationDataValidator samlValidator,
                                      OidcIdpConfigurationDataValidator oidcValidator,
                                      OAuthIdpConfigurationDataValidator oauthValidator) {
        this.samlValidator = samlValidator;
        this.oidcValidator = oidcValidator;
        this.oauthValidator = oauthValidator;
    }

    @Override
    public ValidationResult validate(@Nonnull ConfigurationData data, @Nullable Void context) {
        ValidationResult result = ValidationResult.create();

        ValidationResult idpResults = ValidationResult.create();
        result.add("idpConfigurations", idpResults);
        Set<Integer> ids = new HashSet<>();
        List<CommonIdpConfigurationData> idps = data.idpConfigurations;
        for (int i = 0; i < idps.size(); i++) {
            CommonIdpConfigurationData idp = idps.get(i);
            ValidationResult idpResult;
            // OidcIdpConfigurationData extends OAuth2IdpConfigurationData, so the OIDC test must
            // come first; in the other order, OIDC IdPs would only get the OAuth 2 validation.
            if (idp instanceof OidcIdpConfigurationData) {
                idpResult = oidcValidator.validate((OidcIdpConfigurationData) idp, data);
            } else if (idp instanceof OAuth2IdpConfigurationData) {
                idpResult = oauthValidator.validate((OAuth2IdpConfigurationData) idp, data);
            } else {
                // Every IdP that is neither OIDC nor OAuth 2 is handled as SAML.
                idpResult = samlValidator.validate((SamlIdpConfigurationData) idp, data);
            }
            // The first IdP with an id claims it: with ids 3, 5, 3 only the IdP at index 2 is told
            // "Another IdP has the id 3". A null id is never reported.
            if (idp.id != null && !ids.add(idp.id)) {
                idpResult.add("id", "Another IdP has the id " + idp.id);
            }
            idpResults.add(i, idpResult);
        }

        // A lookup set for the rules below; it holds null if some IdP has no id, which no int
        // idpId can match.
        Set<Integer> idpIds = idps.stream().map(idp -> idp.id).collect(Collectors.toSet());
        ValidationResult emailResults = ValidationResult.create();
        result.add("emailDomainsForIdpSelection", emailResults);
        for (int i = 0; i < data.emailDomainsForIdpSelection.size(); i++) {
            EmailDomainIdpId rule = data.emailDomainsForIdpSelection.get(i);
            String error = regexError(rule.emailDomain);
            // The regex error takes precedence: "(" with idpId 9 reports only the regex error. A
            // valid "example\.com" with idpId 9 and no IdP 9 gets MSG_NO_SUCH_IDP, and a clean
            // rule adds null.
            emailResults.add(i, error != null ? error : idpIds.contains(rule.idpId) ? null : MSG_NO_SUCH_IDP);
        }
        ValidationResult headerResults = ValidationResult.create();
        result.add("requestHeadersForIdpSelection", headerResults);
        for (int i = 0; i < data.requestHeadersForIdpSelection.size(); i++) {
            HeaderValueIdpId rule = data.requestHeadersForIdpSelection.get(i);
            // The header name is checked first, and blank counts as missing; only a named rule has
            // its value regex checked.
            String error = rule.name == null || rule.name.trim().isEmpty() ? "The header name must be set" : regexError(rule.value);
            headerResults.add(i, error != null ? error : idpIds.contains(rule.idpId) ? null : MSG_NO_SUCH_IDP);
        }
        if (data.idpSelectionMethod == RunningConfiguration.IdpSelectionMethod.EMAIL && data.emailDomainsForIdpSelection.isEmpty()) {
            result.add("idpSelectionMethod", null, "No e-mail domain is configured: every user gets the default IdP.");
        }

        result.add("nonSsoUserAgents", regexErrors(data.nonSsoUserAgents));
        result.add("nonSsoDestinations", regexErrors(data.nonSsoDestinations));
        result.add("enforceSsoDestinations", regexErrors(data.enforceSsoDestinations));

        // The timeout must be at least 1 and the JWKS cache size at least 1, while a clock skew of
        // 0 is accepted.
        if (data.regexTimeout <= 0) {
            result.add("regexTimeout", "The regex timeout must be > 0");
        }
        if (data.clockSkew < 0) {
            result.add("clockSkew", "The clock skew must be >= 0");
        }
        if (data.oidcJwksCacheSize < 1) {
            result.add("oidcJwksCacheSize", "The JWKS cache size must be > 0");
        }
        // The logout URL is only required when the override method is URL; a value of only spaces
        // counts as missing.
        if (data.overrideLoggedOutUrlMethod == RunningConfiguration.OverrideLoggedOutUrlMethod.URL
                && (data.logoutUrl == null || data.logoutUrl.trim().isEmpty())) {
            result.add("logoutUrl", "The URL to redirect to after logout must be set");
        }
        return result;
    }

    @Nonnull
    private static ValidationResult regexErrors(@Nonnull List<String> regexes) {
        ValidationResult result = ValidationResult.create();
        for (int i = 0; i < regexes.size(); i++) {
            result.add(i, regexError(regexes.get(i)));
        }
        return result;
    }

    /**
     * Returns null for a pattern that compiles and a message otherwise; null and "" both fail,
     * although Pattern.compile would accept the empty pattern. The compiled pattern is not kept.
     */
    @Nullable
    private static String regexError(@Nullable String regex) {
        if (regex == null || regex.isEmpty()) {
            return "The regular expression must not be empty";
        }
        try {
            Pattern.compile(regex);
            return null;
        } catch (PatternSyntaxException e) {
            // getDescription gives only the error itself, without the pattern text and error
            // position.
            return "Invalid regular expression: " + e.getDescription();
        }
    }
}
