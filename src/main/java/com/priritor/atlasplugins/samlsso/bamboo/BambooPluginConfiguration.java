/*
 * Provides the running plugin configuration as the Bamboo component named pluginConfiguration. It
 * wires Bamboo's imported platform services and the plugin's own collaborators into
 * RunningConfiguration. All loading, validation and change handling stay in the superclass. This
 * subclass only fixes the host product to Bamboo.
 */
package com.priritor.atlasplugins.samlsso.bamboo;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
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

import org.springframework.beans.factory.annotation.Qualifier;

@BambooComponent(value = "pluginConfiguration")
public class BambooPluginConfiguration extends RunningConfiguration {

	/**
	 * The qualifiers select the beans named licenseChecker and configurationDefaultSetter; in
	 * Bamboo the latter is BambooConfigurationDefaultSetter. The arguments are handed to the
	 * superclass in the same order, ending with the audit log service used for configuration
	 * changes.
	 */
	@Inject
	public BambooPluginConfiguration(@BambooImport PluginSettingsFactory pluginSettingsFactory,
									 @Qualifier(value = "licenseChecker") LicenseChecker licenseChecker,
									 ConfigurationDataValidator configurationValidator,
									 @Qualifier(value = "configurationDefaultSetter") ConfigurationDefaultSetter configurationDefaultSetter,
									 JsonConfigurationLoader jsonConfigurationLoader,
									 SAMLWrapper samlWrapper,
									 @BambooImport ApplicationProperties applicationProperties,
									 @BambooImport EventPublisher eventPublisher,
									 @BambooImport CrowdDirectoryService crowdDirectoryService,
									 UserSyncService userSyncService,
									 AtlasUserAdapter atlasUserAdapter,
									 AuditLogService auditLogService

	) {
		super(pluginSettingsFactory, licenseChecker, configurationValidator, configurationDefaultSetter, jsonConfigurationLoader, samlWrapper, applicationProperties, eventPublisher, crowdDirectoryService, userSyncService, atlasUserAdapter, auditLogService);
	}

	/**
	 * Identifies the host as Bamboo to the shared configuration code.
	 */
	@Override
	public HostProduct getHostProduct() {
		return HostProduct.BAMBOO;
	}

}
