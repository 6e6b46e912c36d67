/*
 * Chooses an identity provider id from HTTP request headers. The request's headers are copied into
 * a map keyed by lowercased name, then checked in order against configured name and regex rules.
 * The first rule whose header is present and whose value matches its time-limited regex decides
 * the id, and the tracker records the match or any pattern that could not be applied. Returns 0
 * when no rule applies.
 */
package com.priritor.atlasplugins.samlsso.idpselection;

import com.priritor.atlasplugins.samlsso.configuration.HeaderValueIdpId;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.commons.util.boundedregex.BoundedRegex;
import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IdpByRequestHeaderSelector {

    private static final Logger logger = LoggerFactory.getLogger(IdpByRequestHeaderSelector.class);

    private final RunningConfiguration pluginConfiguration;

    @Inject
    public IdpByRequestHeaderSelector(RunningConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }

    public int selectIdpByRequestHeader(HttpServletRequest req, AuthenticationTracker tracker) {
        // Lowercased keys make the lookup case-insensitive. If one name appears in different
        // cases, the later one in the enumeration overwrites the earlier, and getHeader gives only
        // one value per name.
        final Map<String, String> headers = new HashMap<String, String>();
        logger.trace("______ HEADERS ______");
        for (Enumeration<?> names = req.getHeaderNames(); names.hasMoreElements(); ) {
            final String name = (String) names.nextElement();
            final String value = req.getHeader(name);
            headers.put(name.toLowerCase(), value);
            logger.trace("{} : {}", name, value);
        }
        logger.trace("____ END HEADERS ____");

        return selectIdPbyRequestHeaderMap(headers, tracker);
    }

    /**
     * Entry point for callers that already hold a header map. Its keys must be lowercase, since
     * the lookups below use lowercased rule names.
     */
    public int selectIdPbyRequestHeaderMap(Map<String, String> headers, AuthenticationTracker tracker) {
        return selectIdPbyRequestHeaderList(headers, pluginConfiguration.getRequestHeadersForIdpSelection(), tracker);
    }

    public int selectIdPbyRequestHeaderList(final Map<String, String> headers, List<HeaderValueIdpId> headerValueIdpIds, AuthenticationTracker tracker) {
        for (HeaderValueIdpId current : headerValueIdpIds) {

            // Rules without a name are ignored, and a rule whose header is absent is skipped
            // rather than treated as an empty value.
            if (current.name == null || current.name.trim().isEmpty()) {
                continue;
            }
            final String lowercasedHeaderName = current.name.toLowerCase();
            if (!headers.containsKey(lowercasedHeaderName)) {
                continue;
            }
            String headerValue = headers.get(lowercasedHeaderName);
            // A present header with a null value becomes the empty string. Likewise a null regex
            // is tested as the empty pattern.
            if (headerValue == null) {
                headerValue = "";
            }
            String currentRegex = current.value;
            if (currentRegex == null) {
                currentRegex = "";
            }
            try {
                if (BoundedRegex.matches(currentRegex, headerValue, pluginConfiguration.getRegexTimeout())) {

                    tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG,
                            "Value {} of header {} matches regex {}, returning idp {}",
                            headerValue, lowercasedHeaderName, currentRegex, current.idpId);
                    return current.idpId;
                } else {
                    continue;
                }
            } catch (PatternSyntaxException | TimeoutExceededException pse) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING,
                        "{} could not be applied as a regex, skipping",
                        currentRegex, pse);
            }
        }
        return 0;
    }

}
