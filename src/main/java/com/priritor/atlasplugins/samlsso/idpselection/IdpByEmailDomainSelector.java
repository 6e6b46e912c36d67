/*
 * Maps an email domain to an identity provider id by testing it against an ordered list of regex
 * rules, each run with a time limit. The first rule that matches decides, and 0 means nothing
 * matched or the domain was blank.
 */
package com.priritor.atlasplugins.samlsso.idpselection;

import com.priritor.atlasplugins.samlsso.configuration.EmailDomainIdpId;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import de.priritor.commons.util.boundedregex.BoundedRegex;
import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import java.util.List;
import java.util.regex.PatternSyntaxException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IdpByEmailDomainSelector {

    private static final Logger logger = LoggerFactory.getLogger(IdpByEmailDomainSelector.class);

    private final RunningConfiguration pluginConfiguration;

    @Inject
    public IdpByEmailDomainSelector(RunningConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }

    /**
     * Reads the rule list and the regex timeout from the running configuration on each call, so
     * saved changes apply to the next lookup.
     */
    public int selectIdpByEmailDomain(String emailDomain) {
        return selectIdpByEmailDomain(emailDomain, pluginConfiguration.getEmailDomainsForIdpSelection(), pluginConfiguration.getRegexTimeout());
    }

    public int selectIdpByEmailDomain(String emailDomain, List<EmailDomainIdpId> emailDomainIdpList, long timeout) {
        if (emailDomain == null || emailDomain.trim().isEmpty()) {
            return 0;
        }
        for (EmailDomainIdpId current : emailDomainIdpList) {
            try {
                // The rule's emailDomain is the pattern and the domain is the input. A bad pattern
                // or a timeout only skips that rule, so the later rules are still tried.
                if (BoundedRegex.matches(current.emailDomain, emailDomain, timeout)) {
                    return current.idpId;
                }
            } catch (PatternSyntaxException | TimeoutExceededException pse) {
                logger.error(
                        current.emailDomain + "could not be applied as a regex, skipping",
                        pse);
            }
        }
        return 0;
    }

}
