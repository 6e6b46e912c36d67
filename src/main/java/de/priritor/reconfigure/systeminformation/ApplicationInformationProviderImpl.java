/*
 * Answers application information requests from SAL's ApplicationProperties, reading the canonical
 * base URL on each call and wrapping it in an anonymous ApplicationInformation. The request
 * argument is not used, and analytics collection is reported as off on every call.
 */
package de.priritor.reconfigure.systeminformation;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import de.priritor.reconfigure.api.ApplicationInformation;
import de.priritor.reconfigure.api.ApplicationInformationProvider;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

/**
 * The host application's base URL. SAL tells no server ID, and no host setting allows analytics, so the default
 * consent level collects nothing.
 */
@Named
public class ApplicationInformationProviderImpl implements ApplicationInformationProvider {
    private final ApplicationProperties applicationProperties;

    @Inject
    public ApplicationInformationProviderImpl(@ComponentImport ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public ApplicationInformation getApplicationInformation(@Nullable HttpServletRequest request) {
        // Read once per call and captured, so a returned object keeps this value even if the base
        // URL setting changes afterwards.
        String baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
        return new ApplicationInformation() {
            @Nullable
            @Override
            public String getApplicationServerId() {
                // No server ID is available, so callers of getApplicationServerId must handle
                // null.
                return null;
            }

            @Override
            public String getApplicationBaseUrl() {
                return baseUrl;
            }
        };
    }

    @Override
    public boolean canCollectAnalytics() {
        return false;
    }
}
