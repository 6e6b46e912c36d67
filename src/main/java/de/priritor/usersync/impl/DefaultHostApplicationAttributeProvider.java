/*
 * Builds a map of four host attributes. The display name, version and canonical base URL come from
 * SAL's ApplicationProperties, and the application prefix comes from HostProductProvider. Each
 * call reads the values anew and returns a fresh map.
 */
package de.priritor.usersync.impl;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import de.priritor.atlasuser.api.HostProductProvider;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * The host application's attributes from SAL's {@link ApplicationProperties} and the product's attribute prefix.
 */
@Named("hostApplicationAttributeProvider")
public class DefaultHostApplicationAttributeProvider implements HostApplicationAttributeProvider {

    private final ApplicationProperties applicationProperties;
    private final HostProductProvider hostProductProvider;

    @Inject
    public DefaultHostApplicationAttributeProvider(@ComponentImport ApplicationProperties applicationProperties,
                                                   HostProductProvider hostProductProvider) {
        this.applicationProperties = applicationProperties;
        this.hostProductProvider = hostProductProvider;
    }

    @Nonnull
    @Override
    public Map<String, String> getHostApplicationAttributes() {
        // A new HashMap on each call, so callers can change the result without affecting later
        // calls.
        final Map<String, String> attributes = new HashMap<>();
        attributes.put("displayName", applicationProperties.getDisplayName());
        attributes.put("version", applicationProperties.getVersion());
        // CANONICAL gives the configured base URL of the application rather than one derived from
        // the current request.
        attributes.put("baseUrl", applicationProperties.getBaseUrl(UrlMode.CANONICAL));
        attributes.put("applicationPrefix", hostProductProvider.getApplicationPrefix());
        return attributes;
    }
}
