/*
 * Assembles the analytics data sent for this plugin. A consent check decides whether anything is
 * sent at all; if so, a ConfigAnalyticsPayload is filled with two fingerprints, configuration data
 * and plugin, host and license maps. getAnalyticsPayload drives the flow: it calls
 * getEffectiveAnalyticsConsentLevel first and then the section builders, which read from the
 * injected information providers and the configuration service. The plugin key and the scheduler
 * key are fixed once in the constructor. Fingerprints are SHA-256 hex digests, so the server id
 * and base URL enter the payload only as hashes.
 */
package de.priritor.reconfigure.analytics;

import de.priritor.reconfigure.api.AnalyticsProvider;
import de.priritor.reconfigure.api.ApplicationInformation;
import de.priritor.reconfigure.api.ApplicationInformationProvider;
import de.priritor.reconfigure.api.ConfigurationLoadFailedException;
import de.priritor.reconfigure.api.ConfigurationService;
import de.priritor.reconfigure.api.PluginInformation;
import de.priritor.reconfigure.api.PluginInformationProvider;
import de.priritor.reconfigure.api.SystemInformation;
import de.priritor.reconfigure.api.SystemInformationApplication;
import de.priritor.reconfigure.api.SystemInformationApplicationProvider;
import de.priritor.reconfigure.api.SystemInformationProvider;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class AnalyticsProviderImpl implements AnalyticsProvider {

  private static final Logger logger = LoggerFactory.getLogger(AnalyticsProviderImpl.class);

  private final ConfigurationService<?> configurationService;
  private final ApplicationInformationProvider applicationInformationProvider;
  private final PluginInformationProvider pluginInformationProvider;
  private final SystemInformationProvider systemInformationProvider;
  private final SystemInformationApplicationProvider systemInformationApplicationProvider;

  private final String pluginKey;
  private final String schedulerKey;

  @Inject
  public AnalyticsProviderImpl(
    ConfigurationService<?> configurationService,
    ApplicationInformationProvider applicationInformationProvider,
    PluginInformationProvider pluginInformationProvider,
    SystemInformationProvider systemInformationProvider,
    SystemInformationApplicationProvider systemInformationApplicationProvider
  ) {
    this.configurationService = configurationService;
    this.applicationInformationProvider = applicationInformationProvider;
    this.pluginInformationProvider = pluginInformationProvider;
    this.systemInformationProvider = systemInformationProvider;
    this.systemInformationApplicationProvider = systemInformationApplicationProvider;

    // The plugin key is read once here and cached; getPluginKey, the scheduler key and the
    // payload's pluginKey all use this value rather than asking the provider again.
    this.pluginKey = pluginInformationProvider.getPluginInformation(null).getPluginKey();
    // The scheduler key is the plugin key plus a fixed suffix, e.g. key "a.b" gives
    // "a.b__reconfigure.analytics.heartbeat".
    this.schedulerKey = pluginKey + "__reconfigure.analytics.heartbeat";
  }

  @Override
  public String getPluginKey() {
    return pluginKey;
  }

  @Override
  public String getSchedulerKey() {
    return schedulerKey;
  }

  @Override
  public String getInstanceFingerprint() {
    ApplicationInformation applicationInformation = applicationInformationProvider.getApplicationInformation(null);
    String serverId = applicationInformation.getApplicationServerId();

    // A missing server id falls back to a fixed marker, so instances without an id differ in their
    // fingerprint only by base URL.
    if (serverId == null) {
      serverId = "_NO_SERVER_ID_";
    }

    String serverBaseUrl = applicationInformation.getApplicationBaseUrl();

    String hashBase = serverId + "__" + serverBaseUrl;

    return sha256Hash(hashBase);
  }

  @Override
  public String getAppInstanceFingerprint() {
    String instanceIdentifierHashed = getInstanceFingerprint();
    // Chains the instance fingerprint with the plugin key, so two plugins on the same instance
    // share getInstanceFingerprint but get different app fingerprints.
    String hashBase = instanceIdentifierHashed + "__" + pluginKey;

    return sha256Hash(hashBase);
  }

  @Override
  public int getEffectiveAnalyticsConsentLevel(Integer previewConsentLevel) throws ConfigurationLoadFailedException {
    int analyticsConsentLevel;

    if (previewConsentLevel == null) {
      // normal saved consent level
      analyticsConsentLevel = configurationService.getAnalyticsConsentLevel();
    }
    else {
      // setting the preview value on the analytics preview page
      analyticsConsentLevel = previewConsentLevel;
    }

    // Level 0 means no explicit choice; it resolves to 1 or -1 according to the application's
    // setting, so this method never returns 0.
    if (analyticsConsentLevel == 0) {
      // default consent level: collect only if the application allows it
      if (applicationInformationProvider.canCollectAnalytics()) {
        analyticsConsentLevel = 1;
      }
      else {
        analyticsConsentLevel = -1;
      }
    }

    return analyticsConsentLevel;
  }

  /**
   * Builds the host section; the host application name is lowercased with Locale.ROOT so the value
   * does not change with the server's default locale.
   */
  public Map<String, Object> getHostAnalyticsPayload(
    PluginInformation pluginInformation,
    SystemInformation systemInformation,
    SystemInformationApplication systemInformationApplication
  ) {
    Map<String, Object> analyticsPayload = new HashMap<>();

    // host.name
    analyticsPayload.put("name", pluginInformation.getHostApplication().toLowerCase(Locale.ROOT));

    // host.version
    analyticsPayload.put("version", pluginInformation.getHostApplicationVersion());

    // host.osName
    analyticsPayload.put("osName", systemInformation.getOsName());

    // host.osArchitecture
    analyticsPayload.put("osArchitecture", systemInformation.getOsArchitecture());

    // host.jvmName
    analyticsPayload.put("jvmName", systemInformation.getJvmName());

    // host.jvmVersion
    analyticsPayload.put("jvmVersion", systemInformation.getJvmVersion());

    // host.dbName
    analyticsPayload.put("dbName", systemInformationApplication.getDbName());

    // host.dbVersion
    analyticsPayload.put("dbVersion", systemInformationApplication.getDbVersion());

    // host.clustering
    analyticsPayload.put("clustering", systemInformationApplication.getClustering());

    return analyticsPayload;
  }

  /**
   * License section: type, size and the evaluation flag, copied as the provider reports them.
   */
  public Map<String, Object> getLicenseAnalyticsPayload(PluginInformation pluginInformation) {
    Map<String, Object> analyticsPayload = new HashMap<>();

    // license.type
    analyticsPayload.put("type", pluginInformation.getLicenseType());

    // license.size
    analyticsPayload.put("size", pluginInformation.getLicenseSize());

    // license.eval
    analyticsPayload.put("eval", pluginInformation.getEvaluationLicense());

    return analyticsPayload;
  }

  /**
   * Plugin section; the family comes from the configuration service, not from pluginInformation.
   */
  public Map<String, Object> getPluginPayload(PluginInformation pluginInformation) {
    Map<String, Object> analyticsPayload = new HashMap<>();

    // plugin.version
    analyticsPayload.put("version", pluginInformation.getPluginVersion());

    // plugin.key
    analyticsPayload.put("key", pluginInformation.getPluginKey());

    // plugin.family
    analyticsPayload.put("family", configurationService.getPluginFamily());

    return analyticsPayload;
  }

  /**
   * @param previewConsentLevel - optional consent level for preview analytics data, or null to use the saved one
   * @return the analytics payload, or an empty Optional if no analytics should be sent
   */
  @Override
  public Optional<ConfigAnalyticsPayload> getAnalyticsPayload(Integer previewConsentLevel) throws ConfigurationLoadFailedException {
    // Consent is resolved first; a preview level, when given, overrides the saved level.
    int analyticsConsentLevel = getEffectiveAnalyticsConsentLevel(previewConsentLevel);

    // The three information objects are fetched before the consent check, so these provider calls
    // happen even when the method then returns empty.
    PluginInformation pluginInformation = pluginInformationProvider.getPluginInformation(null);
    SystemInformation systemInformation = systemInformationProvider.getSystemInformation();
    SystemInformationApplication systemInformationApplication = systemInformationApplicationProvider.getSystemInformationApplication();

    if (analyticsConsentLevel < 0) {
      // no analytics should be sent
      return Optional.empty();
    }

    // prepare analytics payload with consent level
    ConfigAnalyticsPayload configAnalyticsPayload = new ConfigAnalyticsPayload();
    // Top-level identifiers; both fingerprints are recomputed on each call from the current
    // application information.
    configAnalyticsPayload.pluginKey = pluginKey;
    configAnalyticsPayload.pluginFamily = configurationService.getPluginFamily();
    configAnalyticsPayload.instanceFingerprint = getInstanceFingerprint();
    configAnalyticsPayload.appInstanceFingerprint = getAppInstanceFingerprint();

    // config
    configAnalyticsPayload.config = configurationService.getAnalyticsData(analyticsConsentLevel);

    // plugin
    configAnalyticsPayload.plugin = getPluginPayload(pluginInformation);

    // host
    configAnalyticsPayload.host = getHostAnalyticsPayload(pluginInformation, systemInformation, systemInformationApplication);

    // license
    configAnalyticsPayload.license = getLicenseAnalyticsPayload(pluginInformation);

    logger.debug("Creating analytics information successful");
    return Optional.of(configAnalyticsPayload);
  }

  /**
   * Returns the SHA-256 digest as a lowercase 64-character hex string via Commons Codec.
   */
  private String sha256Hash(String input) {
    return DigestUtils.sha256Hex(input);
  }

}
