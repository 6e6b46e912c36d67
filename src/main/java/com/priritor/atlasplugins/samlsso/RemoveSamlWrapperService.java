package com.priritor.atlasplugins.samlsso;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.PluginException;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Uninstalls the old samlwrapper plugin once a plugin has been enabled.
 */
@Component
public class RemoveSamlWrapperService {

    private static final Logger logger = LoggerFactory.getLogger(RemoveSamlWrapperService.class);

    /**
     * Key of the plugin that is uninstalled on the first plugin-enabled event.
     */
    private static final String SAML_WRAPPER_PLUGIN_KEY = "com.priritor.samlwrapper-plugin";
    private final EventPublisher eventPublisher;
    private final PluginAccessor pluginAccessor;
    private final PluginController pluginController;

    /**
     * Constructor.
     * @param eventPublisher EventPublisher
     * @param pluginAccessor  PluginAccessor
     * @param pluginController PluginController
     */
    @Inject
    public RemoveSamlWrapperService(@ComponentImport EventPublisher eventPublisher, @ComponentImport PluginAccessor pluginAccessor,
            @ComponentImport PluginController pluginController) {
        this.eventPublisher = eventPublisher;
        // The listener is live as soon as this bean is constructed.
        eventPublisher.register(this);
        this.pluginAccessor = pluginAccessor;
        this.pluginController = pluginController;
    }

    /**
     * This is called when a plugin has been enabled. Now, let's remove the SAML wrapper plugin.
     *
     * @param pluginEnabledEvent event instance
     */
    @EventListener
    public void removeSamlWrapperAfterBeingEnabled(PluginEnabledEvent pluginEnabledEvent) {
        // never come back here.
        eventPublisher.unregister(this);

        // we do not need this plugin anymore.
        Plugin samlWrapperPlugin = pluginAccessor.getPlugin(SAML_WRAPPER_PLUGIN_KEY);

        // This runs only once, because the listener unregisters before acting. The first
        // PluginEnabledEvent for any plugin triggers the removal, and later ones are ignored.
        if (samlWrapperPlugin == null) {
            logger.debug("{} seems not to be installed, done here.", SAML_WRAPPER_PLUGIN_KEY);
        } else {
            logger.debug("Uninstalling {}", SAML_WRAPPER_PLUGIN_KEY);
            try {
                // ok, now uninstall.
                pluginController.uninstall(samlWrapperPlugin);
                logger.info("Uninstalled {}", SAML_WRAPPER_PLUGIN_KEY);
            } catch (PluginException e) {
                // The failure is only logged. The listener is already unregistered, so nothing
                // retries until the bean is constructed again.
                logger.warn("Uninstalling {} failed.", SAML_WRAPPER_PLUGIN_KEY, e);
            }
        }
    }
}
