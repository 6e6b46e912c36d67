package com.priritor.atlasplugins.samlsso;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.commons.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks for redirects.
 */
public class RedirectChecker {

    /**
     * Rejected only together with a /s/ path prefix, in
     * containsIllegalCharsOrUrlEndingInRedirectTarget.
     */
    private static final String ILLEGAL_URL_END = ".js";

    /**
     * Private constructor, all functions of this class are static functions.
     * Can not be instantiated.
     */
    private RedirectChecker() {
    }

    private static final Logger logger = LoggerFactory.getLogger(RedirectChecker.class);

    /**
     * This method checks the redirect URL coming from the IdP. Unless the flag isSkipBaseUrlCheck is set,
     * the resolved URL must have the same origin (scheme, host and port) as the base URL, must not contain
     * any of the illegal strings and must not contain userinfo.
     *
     * @param illegalStrings list with words that must not be contained
     * @param isSkipBaseUrlCheck If set to true, the check will be skipped.
     * @param baseUrlForRequest The base URL for the current request, used for {@link HttpUrl#resolve(String)}
     * @param relativeBaseUrl e.g. {@code /jira}
     * @param redirectTarget target
     * @param defaultRelativeRedirectUrl default target OS location. This is used if the redirectTarget is not valid or not defined
     * @param tracker Authentication tracker, used for messages and errors
     * @return Redirect URL (which might be the default redirect URL)
     */
    @Nonnull
    public static String getRedirectURL(@Nonnull List<String> illegalStrings, boolean isSkipBaseUrlCheck, @Nonnull String baseUrlForRequest, @Nonnull String relativeBaseUrl, @Nullable String redirectTarget, @Nonnull String defaultRelativeRedirectUrl, @Nonnull AuthenticationTracker tracker) {
        // A blank target is replaced by the default, and the default is returned without any
        // checks.
        if (redirectTarget == null || redirectTarget.trim().isEmpty()) {
            logger.debug("RelayState is null or empty, setting it to {}", defaultRelativeRedirectUrl);
            return defaultRelativeRedirectUrl;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("RelayState is {}", StringUtil.sanitize(redirectTarget));
        }


        //This will prevent the error "contains illegal chars" when illegalStrings
        //Contains an empty string as defalt value
        illegalStrings = illegalStrings.stream().filter(s -> !StringUtil.isNullOrEmpty(s)).collect(Collectors.toList());

        // Remove control, separator and format characters
        redirectTarget = redirectTarget.replaceAll("[\\p{C}\\p{Z}\\p{Cf}]", "");

        // Prefix absolute paths (but not protocol-relative URLs) with the relative base URL
        if (redirectTarget.startsWith("/") && !redirectTarget.startsWith("//")) {
            // Example: relativeBaseUrl /jira and target /secure/Dashboard.jspa give
            // /jira/secure/Dashboard.jspa. A target starting with // is left as is, so it resolves
            // as another host.
            redirectTarget = relativeBaseUrl + redirectTarget;
        }


        // When the check is skipped, none of the checks below run. The target has only had control
        // and separator characters removed.
        if (isSkipBaseUrlCheck) {
            return redirectTarget;
        }
        // The raw target is checked here and the resolved path is checked again below, so a string
        // is caught in whichever form contains it.
        if (containsIllegalCharsOrUrlEndingInRedirectTarget(illegalStrings, redirectTarget, tracker)) {
            return defaultRelativeRedirectUrl;
        }

        // HttpUrl.parse returns null for anything that is not an absolute http or https URL.
        HttpUrl baseUrl = HttpUrl.parse(baseUrlForRequest);
        if (baseUrl == null) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Error checking redirect URL (baseUrl \"{}\" could not be resolved), redirecting to default redirect URL {}", baseUrlForRequest + redirectTarget, defaultRelativeRedirectUrl);
            return defaultRelativeRedirectUrl;
        }

        // A relative target resolves against the base URL, while an absolute one replaces it. Null
        // means the target is not a usable http(s) reference.
        HttpUrl resolvedDestination = baseUrl.resolve(redirectTarget);

        if (logger.isDebugEnabled() && resolvedDestination != null) {
            logger.debug("Resolved destination is {}", StringUtil.sanitize(resolvedDestination.toString()));
        }

        if (resolvedDestination == null) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Could not resolve url to redirect to for {}{}", baseUrl, redirectTarget);
            return defaultRelativeRedirectUrl;
        }

        // check if the URLs are from the same origin
        if (!checkSameOrigin(baseUrl, resolvedDestination)) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Destination to redirect to does not belong to base url. Destination is {}", resolvedDestination);
            return defaultRelativeRedirectUrl;
        }

        // Only the encoded path is checked in this pass; the query and fragment are not.
        if (containsIllegalCharsOrUrlEndingInRedirectTarget(illegalStrings, resolvedDestination.encodedPath(), tracker)) {
            return defaultRelativeRedirectUrl;
        }

        // Userinfo such as user@ in the authority is rejected even when the host matches.
        if (!(resolvedDestination.username().isEmpty() && resolvedDestination.encodedUsername().isEmpty())) {
            if (logger.isWarnEnabled()) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Redirect URL {} contains userinfo and is considered as invalid!", StringUtil.sanitize(redirectTarget));
            }
            return defaultRelativeRedirectUrl;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Redirect URL {} is valid", StringUtil.sanitize(redirectTarget));
        }
        // Returns the prefixed target, not the resolved URL, so a relative target stays relative.
        return redirectTarget;
    }

    /**
     * Checks if the destination URL has the same origin (host, protocol and port) as the base URL.
     * @param baseUrl base url
     * @param redirectUrl destination or redirect url
     * @return true if they have same origin
     */
    private static boolean checkSameOrigin(@Nonnull HttpUrl baseUrl, @Nonnull HttpUrl redirectUrl) {

        return baseUrl.host().equalsIgnoreCase(redirectUrl.host()) && baseUrl.scheme().equalsIgnoreCase(redirectUrl.scheme()) && baseUrl.port() == redirectUrl.port();
    }

    /**
     * Prefixes the destination with "/" unless it already starts with "/", "http://" or "https://".
     * @param osDestination OS destination
     * @return assembled OS destination
     */
    @Nonnull
    public static String adjustOsDestinationIfNecessary(@Nonnull String osDestination) {

        // Example: secure/Dashboard.jspa becomes /secure/Dashboard.jspa, and an empty string
        // becomes /.
        if (!osDestination.startsWith("/") && !osDestination.startsWith("http://") && !osDestination.startsWith("https://")) {
            osDestination = "/" + osDestination;
        }

        return osDestination;
    }




    private static boolean containsIllegalCharsOrUrlEndingInRedirectTarget(@Nonnull List<String> illegalStrings, @Nonnull String toTest, @Nonnull AuthenticationTracker tracker) {
        // Lower-casing with Locale.US makes matching case-insensitive, so list entries only match
        // when written in lower case.
        toTest = toTest.toLowerCase(Locale.US);

        // RedirectTarget contains illegal char
        if (illegalStrings.stream().anyMatch(toTest::contains)) {
            // A list match, a /s/ path ending in .js, or a value starting with an encoded // all
            // end in return true below.
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "The resolved url contains an illegal string: {}", toTest);
        } else if ((toTest.startsWith("/s/") && toTest.endsWith(ILLEGAL_URL_END)) || (toTest.startsWith("%2f%2f"))) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "The resolved url contains an illegal string: {}", toTest);
        } else {
            String valueToTest = toTest;
            try {
                // The encoded form is also checked. Example: /a b becomes %2Fa+b, with hex digits
                // in upper case despite the lower-casing above.
                toTest = URLEncoder.encode(toTest, "UTF-8");
                if (illegalStrings.stream().anyMatch(toTest::contains)) {
                    tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "The resolved url contains an illegal string when encoded: {}", valueToTest);
                    return true;
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported
            }
            return false;
        }
        return true;
    }

}
