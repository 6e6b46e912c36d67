/*
 * Gathers plugin, license and host application details into a bean for serialization. The
 * no-argument constructor leaves every field null, while the four-argument constructor runs fill
 * at once. fill reads the license through PluginLicenseManager and stores text markers such as
 * "NONE", "UNLIMITED", "NEVER" or "UNDEFINED" where a value is absent. It then adds the canonical
 * base URL, the request URL, the plugin version and the host name and version. Each field is
 * exposed only through its XmlElement getter.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.ZonedDateTime;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * With access type NONE, only the annotated getters are bound, so version and evaluationLicense
 * appear under the getter-derived names pluginVersion and isEvaluationLicense.
 */
@XmlAccessorType(XmlAccessType.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SSOPluginInfo {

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
     * JAXB requires a no-argument constructor; all fields stay null until fill is called.
     */
    public SSOPluginInfo() {
    }

    public SSOPluginInfo(ApplicationProperties applicationProperties, PluginLicenseManager licenseManager, PluginAccessor pluginAccessor, HttpServletRequest req) {
        this();
        fill(applicationProperties, licenseManager, pluginAccessor, req);
    }

    public void fill(ApplicationProperties applicationProperties, PluginLicenseManager licenseManager, PluginAccessor pluginAccessor, HttpServletRequest req) {
        pluginKey = licenseManager.getPluginKey();

        // getLicense returns an option-like value, so isDefined is checked before get; without a
        // license, the else branch fills in the "NONE" and "UNDEFINED" markers.
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense license = licenseManager.getLicense().get();
            licenseType = license.getLicenseType().toString();
            if (license.getEdition().isDefined()) {
                licenseSize = license.getEdition().get().toString();
            } else {
                // A license without an edition is reported as "UNLIMITED".
                licenseSize = "UNLIMITED";
            }
            // Catching NoSuchMethodError keeps fill working when the UPM API at runtime lacks
            // getMaintenanceExpiryZonedDate; a marker text is stored instead.
            try {
                ZonedDateTime maintenanceExpiryDate = license.getMaintenanceExpiryZonedDate().orElse(null);
                maintenanceExpires = (maintenanceExpiryDate == null) ? "NEVER" : maintenanceExpiryDate.toString();
            } catch (NoSuchMethodError e) {
                maintenanceExpires = "API is not available";
            }
            if (license.getSupportEntitlementNumber().isDefined()) {
                supportEntitlementNumber = license.getSupportEntitlementNumber().get();
            } else {
                supportEntitlementNumber = "UNDEFINED";
            }
            // Stored as the text "true" or "false" so that every property has the same String
            // type.
            evaluationLicense = String.valueOf(license.isEvaluation());
        } else {
            licenseType = "NONE";
            licenseSize = "NONE";
            evaluationLicense = "UNDEFINED";
            maintenanceExpires = "NONE";
        }
        baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
        // With a null request, for example when fill runs outside a servlet call, requestUrl
        // becomes "UNDEFINED".
        if (req != null) {
            requestUrl = req.getRequestURL().toString();
        } else {
            requestUrl = "UNDEFINED";
        }
        // The plugin is looked up by the key reported by the license manager; a null result here
        // would make getPluginInformation throw.
        Plugin plugin = pluginAccessor.getPlugin(pluginKey);
        PluginInformation pluginInfo = plugin.getPluginInformation();
        version = pluginInfo.getVersion();
        hostApplication = applicationProperties.getDisplayName();
        hostApplicationVersion = applicationProperties.getVersion();
    }

    @XmlElement
    public String getPluginKey() {
        return pluginKey;
    }

    @XmlElement
    public String getPluginVersion() {
        return version;
    }

    @XmlElement
    public String getHostApplication() {
        return hostApplication;
    }

    @XmlElement
    public String getHostApplicationVersion() {
        return hostApplicationVersion;
    }

    @XmlElement
    public String getLicenseType() {
        return licenseType;
    }

    @XmlElement
    public String getLicenseSize() {
        return licenseSize;
    }

    @XmlElement
    public String getMaintenanceExpires() {
        return maintenanceExpires;
    }

    @XmlElement
    public String getSupportEntitlementNumber() {
        return supportEntitlementNumber;
    }

    @XmlElement
    public String getBaseUrl() {
        return baseUrl;
    }

    @XmlElement
    public String getRequestUrl() {
        return requestUrl;
    }

    @XmlElement
    public String getIsEvaluationLicense() {
        return evaluationLicense;
    }
}
