/*
 * Registers the shared configuration default setter as the Bamboo component named
 * configurationDefaultSetter. It supplies Bamboo's imported ApplicationProperties along with the
 * directory adapter and the service desk detector. It adds no behaviour of its own.
 */
package com.priritor.atlasplugins.samlsso.bamboo;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.priritor.atlasplugins.samlsso.JiraServiceDeskDetector;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;

import de.priritor.atlasuser.api.directory.DirectoryAdapter;

import javax.inject.Inject;

/**
 * This bean name is what the configurationDefaultSetter qualifier in BambooPluginConfiguration
 * resolves to.
 */
@BambooComponent(value = "configurationDefaultSetter")
public class BambooConfigurationDefaultSetter extends ConfigurationDefaultSetter {

	@Inject
	public BambooConfigurationDefaultSetter(@BambooImport ApplicationProperties applicationProperties,
											DirectoryAdapter directoryAdapter,
											JiraServiceDeskDetector jiraServiceDeskDetector) {
		super(applicationProperties, directoryAdapter, jiraServiceDeskDetector);

	}

}
