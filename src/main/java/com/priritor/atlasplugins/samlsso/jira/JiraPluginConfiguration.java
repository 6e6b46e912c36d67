/*
 * Binds the shared running configuration to Jira. It takes the Jira-provided settings factory,
 * Crowd directory service and event publisher along with the plugin services, passes them all to
 * RunningConfiguration, and reports the host product as Jira. The selectors and resources that
 * take a RunningConfiguration receive this component, registered as pluginConfiguration.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.priritor.atlasplugins.samlsso.HostProduct;
import com.priritor.atlasplugins.samlsso.auditlog.AuditLogService;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;
import com.priritor.atlasplugins.samlsso.configuration.JsonConfigurationLoader;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.usersync.api.UserSyncService;

import javax.inject.Inject;

@JiraComponent("pluginConfiguration")
public class JiraPluginConfiguration extends RunningConfiguration {

    @Inject
    public JiraPluginConfiguration(@JiraImport PluginSettingsFactory pluginSettingsFactory,
                                   LicenseChecker licenseChecker, ConfigurationDataValidator configurationValidator,
                                   ConfigurationDefaultSetter configurationDefaultSetter,
                                   JsonConfigurationLoader jsonConfigurationLoader,
                                   SAMLWrapper samlWrapper, ApplicationProperties applicationProperties,
                                   @JiraImport CrowdDirectoryService crowdDirectoryService,
                                   @JiraImport EventPublisher eventPublisher, UserSyncService userSyncService, AtlasUserAdapter atlasUserAdapter, AuditLogService auditLogService) {
        // The superclass takes eventPublisher before crowdDirectoryService, the reverse of this
        // constructor's order. Their types differ, so swapping them would not compile.
        super(pluginSettingsFactory, licenseChecker, configurationValidator, configurationDefaultSetter,
                jsonConfigurationLoader, samlWrapper, applicationProperties, eventPublisher, crowdDirectoryService, userSyncService, atlasUserAdapter, auditLogService);
    }

    @Override
    public HostProduct getHostProduct() {
        // A constant, so every instance reports Jira as its host product.
        return HostProduct.JIRA;
    }
}
