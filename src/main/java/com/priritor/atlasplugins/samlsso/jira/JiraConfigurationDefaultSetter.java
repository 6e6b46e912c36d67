/*
 * Supplies Jira-specific SAML defaults. For a new configuration it fills empty non-SSO and
 * enforce-SSO destination lists with Jira URL patterns, and in any configuration it replaces an
 * older applinks pattern. It then calls the shared defaults in the superclass. The same pattern
 * strings back the two default-list getters.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.priritor.atlasplugins.samlsso.JiraServiceDeskDetector;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;

import de.priritor.atlasuser.api.directory.DirectoryAdapter;

import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent("configurationDefaultSetter")
public class JiraConfigurationDefaultSetter extends ConfigurationDefaultSetter {

    private static final Logger logger = LoggerFactory.getLogger(JiraConfigurationDefaultSetter.class);

    /**
     * The newer form adds a leading .* so the pattern can also match when text, such as a context
     * path, comes before /plugins.
     */
    public static final String OLD_APPLINKS_NONSSO_DESTINATION = "/plugins/servlet/applinks.*";
    public static final String NEW_APPLINKS_NONSSO_DESTINATION = ".*/plugins/servlet/applinks.*";

    @Inject
    public JiraConfigurationDefaultSetter(
            @JiraImport ApplicationProperties applicationProperties,
            DirectoryAdapter directoryAdapter, JiraServiceDeskDetector jiraServiceDeskDetector) {
        super(applicationProperties, directoryAdapter, jiraServiceDeskDetector);
    }

    /**
     * Order matters: Jira lists are set first, then the legacy fix, then the superclass defaults,
     * which see the Jira lists already in place.
     */
    @Override
    public void addSamlDefaults(@Nonnull ConfigurationData configurationData, boolean newConfig) {

        // nonsso destinations ... add default entries
        if (newConfig && configurationData.nonSsoDestinations.isEmpty()) {

            logger.info("Setting nonSsoDestinations to default {}", ".*/secure/johnson/events/dismiss,.*/plugins/servlet/applinks.*,.*applicationlinks.*");
            configurationData.nonSsoDestinations = Utils.splitString(".*/secure/johnson/events/dismiss,.*/plugins/servlet/applinks.*,.*applicationlinks.*");
        }

        // nonsso destinations, replace old applinks URL
        if (configurationData.nonSsoDestinations.remove(OLD_APPLINKS_NONSSO_DESTINATION)) {
            logger.warn("Replacing application-links nonsso-destination {} with {}", OLD_APPLINKS_NONSSO_DESTINATION, NEW_APPLINKS_NONSSO_DESTINATION);
            configurationData.nonSsoDestinations.add(NEW_APPLINKS_NONSSO_DESTINATION);
        }

        // enforce sso destinations
        if (newConfig && configurationData.enforceSsoDestinations.isEmpty()) {
            // Same rule as the non-SSO defaults: only a new configuration with an empty list gets
            // these patterns.
            logger.info("Setting enforce SSO destinations to {}", "/,/default\\.jsp\\??.*,/secure/Dashboard\\.jspa\\??.*,/secure/MyJiraHome\\.jspa\\??.*,/plugins/servlet/mobile.*");
            configurationData.enforceSsoDestinations = Utils.splitString("/,/default\\.jsp\\??.*,/secure/Dashboard\\.jspa\\??.*,/secure/MyJiraHome\\.jspa\\??.*,/plugins/servlet/mobile.*");
        }

        super.addSamlDefaults(configurationData, newConfig);
    }

    @Nonnull
    @Override
    public List<String> getDefaultEnforceSsoUrls() {
        // Repeats the string used in addSamlDefaults, so changing a default means changing both
        // places; the non-SSO getter below does the same.
        return Utils.splitString("/,/default\\.jsp\\??.*,/secure/Dashboard\\.jspa\\??.*,/secure/MyJiraHome\\.jspa\\??.*,/plugins/servlet/mobile.*");
    }

    @Nonnull
    @Override
    public List<String> getDefaultNonSsoUrls() {
        return Utils.splitString(".*/secure/johnson/events/dismiss,.*/plugins/servlet/applinks.*,.*applicationlinks.*");
    }

}
