package de.priritor.reconfigure.api;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * The analytics of a plug-in: fingerprints of the instance and the payload its consent level allows.
 */
public interface AnalyticsProvider {

    String getPluginKey();

    String getSchedulerKey();

    String getInstanceFingerprint();

    String getAppInstanceFingerprint();

    /**
     * @param previewConsentLevel a consent level to preview, or {@code null} for the saved one
     */
    int getEffectiveAnalyticsConsentLevel(@Nullable Integer previewConsentLevel) throws ConfigurationLoadFailedException;

    Optional<ConfigAnalyticsPayload> getAnalyticsPayload(@Nullable Integer previewConsentLevel) throws ConfigurationLoadFailedException;

    /**
     * The analytics sent for one instance.
     */
    class ConfigAnalyticsPayload {
        public String pluginKey;
        public String pluginFamily;
        public String instanceFingerprint;
        public String appInstanceFingerprint;
        public Map<String, Object> config;
        public Map<String, Object> plugin;
        public Map<String, Object> host;
        public Map<String, Object> license;
    }
}
