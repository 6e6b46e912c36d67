/*
 * Takes a one-time snapshot of the plugin's key, version, licence details, host application and
 * URLs, exposes it through read-only getters, and lets Jackson serialise it via JsonAutoDetect.
 * The constructor reads the licence first, then the base and request URLs, then looks up the
 * plugin by the licence manager's key to get its version. Missing data is replaced by fixed
 * placeholder strings rather than null, with the exception noted below.
 */
package de.priritor.reconfigure.systeminformation;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.reconfigure.api.PluginInformation;

import java.time.ZonedDateTime;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

@JsonAutoDetect
public class PluginInformationImpl implements PluginInformation {

    private String pluginKey;
    private String version;
    private String hostApplication;
    private String hostApplicationVersion;
    private String licenseType;
    private String licenseSize;
    private String maintenanceExpires;
    private String supportEntitlementNumber;
    private String baseUrl;
    private String requestUrl;
    private String evaluationLicense;

    /**
     * Placeholder texts used when a licence, edition, expiry date, entitlement number or request
     * is absent.
     */
    private static final String UNDEFINED = "UNDEFINED";
    private static final String NONE = "NONE";
    private static final String UNLIMITED = "UNLIMITED";
    private static final String NEVER = "NEVER";


    public PluginInformationImpl(ApplicationProperties applicationProperties,
                                 PluginLicenseManager licenseManager,
                                 PluginAccessor pluginAccessor,
                                 HttpServletRequest request) {

        this.pluginKey = licenseManager.getPluginKey();

        // Without a licence, the licence fields become NONE or UNDEFINED. supportEntitlementNumber
        // is only assigned in the licensed branch, so it stays null there.
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense license = licenseManager.getLicense().get();
            this.licenseType = license.getLicenseType().toString();
            if (license.getEdition().isDefined()) {
                this.licenseSize = license.getEdition().get().toString();
            } else {
                // A licence with no edition is reported as UNLIMITED.
                this.licenseSize = UNLIMITED;
            }
            // NoSuchMethodError is caught for UPM versions without getMaintenanceExpiryZonedDate.
            // A present date is stored via ZonedDateTime.toString, and an absent one becomes
            // NEVER.
            try {
                Optional<ZonedDateTime> maintenanceExpiryZonedDateOpt = license.getMaintenanceExpiryZonedDate();
                if (maintenanceExpiryZonedDateOpt.isPresent()) {
                    this.maintenanceExpires = maintenanceExpiryZonedDateOpt.get().toString();
                } else {
                    this.maintenanceExpires = NEVER;
                }
            } catch (NoSuchMethodError e) {
                this.maintenanceExpires = "API not available in this version";
            }
            if (license.getSupportEntitlementNumber().isDefined()) {
                this.supportEntitlementNumber = license.getSupportEntitlementNumber().get();
            } else {
                this.supportEntitlementNumber = UNDEFINED;
            }
            // Stored as the text "true" or "false" rather than a boolean.
            this.evaluationLicense = String.valueOf(license.isEvaluation());
        } else {
            this.licenseType = NONE;
            this.licenseSize = NONE;
            this.evaluationLicense = UNDEFINED;
            this.maintenanceExpires = NONE;
        }

        // Canonical base URL from the application configuration, independent of the incoming
        // request.
        this.baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
        // The request may be null, for example when called outside a web request; its URL is then
        // UNDEFINED.
        if (request != null) {
            this.requestUrl = request.getRequestURL().toString();
        } else {
            this.requestUrl = UNDEFINED;
        }

        // Precondition: the licence manager's key must name an installed plugin, because its
        // PluginInformation is read directly.
        Plugin plugin = pluginAccessor.getPlugin(pluginKey);

        com.atlassian.plugin.PluginInformation pluginInfo = plugin.getPluginInformation();
        this.version = pluginInfo.getVersion();
        this.hostApplication = applicationProperties.getDisplayName();
        this.hostApplicationVersion = applicationProperties.getVersion();
    }

    /**
     * All getters return values fixed in the constructor; there are no setters.
     */
    @Override
    public String getPluginKey() {
        return pluginKey;
    }

    @Override
    public String getPluginVersion() {
        return version;
    }

    @Override
    public String getHostApplication() {
        return hostApplication;
    }

    @Override
    public String getHostApplicationVersion() {
        return hostApplicationVersion;
    }

    @Override
    public String getLicenseType() {
        return licenseType;
    }

    @Override
    public String getLicenseSize() {
        return licenseSize;
    }

    @Override
    public String getMaintenanceExpires() {
        return maintenanceExpires;
    }

    @Override
    public String getSupportEntitlementNumber() {
        return supportEntitlementNumber;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public String getRequestUrl() {
        return requestUrl;
    }

    @Override
    public String getEvaluationLicense() {
        return evaluationLicense;
    }


}
