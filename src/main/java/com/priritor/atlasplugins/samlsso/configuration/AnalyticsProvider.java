package com.priritor.atlasplugins.samlsso.configuration;

import java.util.Map;

/**
 * The analytics data of the SSO configuration.
 */
public interface AnalyticsProvider {

    /**
     * @param consentLevel the consent level the data is collected for
     * @return flat keys and values, no personal data
     */
    Map<String, Object> createAnalyticsData(int consentLevel);
}
