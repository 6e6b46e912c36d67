/*
 * Read-only accessors describing the plug-in, its host application, its license and the URLs it is
 * reached by, each returned as a string.
 */
package de.priritor.reconfigure.api;

public interface PluginInformation {

    String getPluginKey();

    String getPluginVersion();

    String getHostApplication();

    String getHostApplicationVersion();

    String getLicenseType();

    String getLicenseSize();

    String getMaintenanceExpires();

    String getSupportEntitlementNumber();

    String getBaseUrl();

    String getRequestUrl();

    String getEvaluationLicense();
}
