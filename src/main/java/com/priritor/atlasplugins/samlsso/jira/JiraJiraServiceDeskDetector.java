/*
 * Reports whether any installed Jira license covers the service desk application. It walks every
 * license's licensed application keys and stops at the first match, and returns false when there
 * are no licenses.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.priritor.atlasplugins.samlsso.JiraServiceDeskDetector;

import javax.inject.Inject;

@JiraComponent
@ExportAsService
public class JiraJiraServiceDeskDetector implements JiraServiceDeskDetector {

    private final JiraLicenseService licenseService;

    @Inject
    public JiraJiraServiceDeskDetector(@JiraImport JiraLicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Override
    public boolean isJiraServiceDesk() {
        // Nothing is cached here; the licenses are read again on every call.
        for (LicenseDetails licenseDetails : licenseService.getLicenses()) {
            for (final ApplicationKey appKey : licenseDetails.getLicensedApplications().getKeys()) {
                if (appKey.equals(ApplicationKeys.SERVICE_DESK)) {
                    return true;
                }
            }
        }
        return false;
    }
}
