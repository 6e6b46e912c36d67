/*
 * Takes three host services by injection and passes them, together with the optional request, to a
 * new PluginInformationImpl on each call; the provider holds no state besides these references.
 */
package de.priritor.reconfigure.systeminformation;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;

import de.priritor.reconfigure.api.PluginInformation;
import de.priritor.reconfigure.api.PluginInformationProvider;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

@Named
public class PluginInformationProviderImpl implements PluginInformationProvider {
    private final ApplicationProperties applicationProperties;
    private final PluginLicenseManager pluginLicenseManager;
    private final PluginAccessor pluginAccessor;

    @Inject
    public PluginInformationProviderImpl(@ComponentImport ApplicationProperties applicationProperties,
                                         @ComponentImport PluginLicenseManager pluginLicenseManager,
                                         @ComponentImport PluginAccessor pluginAccessor) {
        this.applicationProperties = applicationProperties;
        this.pluginLicenseManager = pluginLicenseManager;
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public PluginInformation getPluginInformation(@Nullable HttpServletRequest request) {
        // A new object per call, so each result belongs to the request passed in, which may be
        // null.
        return new PluginInformationImpl(applicationProperties, pluginLicenseManager, pluginAccessor, request);
    }
}
