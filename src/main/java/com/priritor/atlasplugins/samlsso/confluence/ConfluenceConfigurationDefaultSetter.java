/*
 * Supplies Confluence-specific SSO URL pattern defaults on top of the shared default setter. For a
 * new configuration, addSamlDefaults fills nonSsoDestinations and enforceSsoDestinations only if
 * they are empty, then hands over to the superclass for the remaining defaults. The two getters
 * return the same pattern lists on demand.
 */
package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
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

@ConfluenceComponent
public class ConfluenceConfigurationDefaultSetter extends ConfigurationDefaultSetter {
    private static final Logger logger = LoggerFactory.getLogger(ConfluenceConfigurationDefaultSetter.class);

    @Inject
    public ConfluenceConfigurationDefaultSetter(@ConfluenceImport ApplicationProperties applicationProperties,
                                                DirectoryAdapter directoryAdapter,
                                                JiraServiceDeskDetector jiraServiceDeskDetector) {
        super(applicationProperties, directoryAdapter, jiraServiceDeskDetector);
    }

    @Override
    public void addSamlDefaults(@Nonnull ConfigurationData configurationData, boolean newConfig) {
        // An existing configuration (newConfig false) is never changed here. In a new
        // configuration, a list that already has entries is kept as it is.
        if(newConfig && configurationData.nonSsoDestinations.isEmpty()) {
            // The comma-separated patterns are turned into the list by Utils.splitString.
            final String defaultNonSsoDestination = "/plugins/servlet/applinks.*,.*applicationlinks.*";
            logger.info("Setting nonSsoDestinations to default {}", defaultNonSsoDestination);
            configurationData.nonSsoDestinations = Utils.splitString(defaultNonSsoDestination);
        }
        if(newConfig && configurationData.enforceSsoDestinations.isEmpty()) {
            // The root path is the single default enforce destination.
            final String defaultEnforceDestination = "/";
            logger.info("Setting enforceSsoDestinations to default {}", defaultEnforceDestination);
            configurationData.enforceSsoDestinations = Utils.splitString(defaultEnforceDestination);
        }

        // The superclass runs after these lists are filled, so it sees the Confluence defaults
        // rather than empty lists.
        super.addSamlDefaults(configurationData, newConfig);
    }

    @Override
    @Nonnull
    public List<String> getDefaultEnforceSsoUrls() {
        // This literal must match the one in addSamlDefaults; changing only one makes the getter
        // and the stored default disagree.
        return Utils.splitString("/");
    }

    @Override
    @Nonnull
    public List<String> getDefaultNonSsoUrls() {
        // This string duplicates the non-SSO default in addSamlDefaults and must be kept in step
        // with it.
        return Utils.splitString("/plugins/servlet/applinks.*,.*applicationlinks.*");
    }
}
