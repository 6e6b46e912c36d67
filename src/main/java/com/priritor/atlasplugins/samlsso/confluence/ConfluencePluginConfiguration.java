/*
 * Binds the shared running configuration to Confluence. The constructor receives twelve
 * dependencies from the container and passes them unchanged to RunningConfiguration. The only
 * behaviour added is reporting the host product as Confluence.
 */
package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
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

@ConfluenceComponent("pluginConfiguration")
public class ConfluencePluginConfiguration extends RunningConfiguration {

    @Inject
    public ConfluencePluginConfiguration(@ConfluenceImport PluginSettingsFactory pluginSettingsFactory,
                                         LicenseChecker licenseChecker,
                                         ConfigurationDataValidator configurationValidator,
                                         ConfigurationDefaultSetter configurationDefaultSetter,
                                         JsonConfigurationLoader jsonConfigurationLoader,
                                         SAMLWrapper samlWrapper,
                                         @ConfluenceImport ApplicationProperties applicationProperties,
                                         @ConfluenceImport EventPublisher eventPublisher,
                                         @ConfluenceImport CrowdDirectoryService crowdDirectoryService,
                                         UserSyncService userSyncService,
                                         AtlasUserAdapter atlasUserAdapter,
                                         AuditLogService auditLogService) {
        // The arguments are forwarded in the order the superclass constructor declares. Adding or
        // removing a dependency means changing this parameter list and the super call together.
        super(pluginSettingsFactory, licenseChecker, configurationValidator, configurationDefaultSetter,
            jsonConfigurationLoader, samlWrapper, applicationProperties, eventPublisher, crowdDirectoryService,
            userSyncService, atlasUserAdapter, auditLogService);
    }

    @Override
    public HostProduct getHostProduct() {
        // The value is fixed for every instance, so shared code that asks for the host product
        // through this method always gets CONFLUENCE here.
        return HostProduct.CONFLUENCE;
    }
}
