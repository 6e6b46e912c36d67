/*
 * Starts a Host for "confluence" and checks the plugin, system and application information that
 * its context's providers report. It then fetches the analytics preview over HTTP from the host's
 * base URL and checks that the JSON payload repeats the same values alongside the configuration's
 * analytics data. The host is stopped in finally, so a failed assertion does not leave it running
 * for later tests.
 */
package de.priritor.reconfigure.systeminformation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.reconfigure.api.PluginInformation;
import de.priritor.reconfigure.api.PluginInformationProvider;
import de.priritor.reconfigure.api.SystemInformationApplication;
import de.priritor.reconfigure.api.SystemInformationApplicationProvider;
import de.priritor.reconfigure.api.SystemInformationProvider;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import standin.Host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class SystemInformationTest {

    @Test
    void pluginSystemAndConfluenceInformationComeFromTheHostAndMakeTheAnalyticsPreview() throws Exception {
        Host host = Host.start("confluence", 0);
        try {
            // A null argument is accepted here and still yields the plugin's details.
            PluginInformation plugin = host.getContext().getBean(PluginInformationProvider.class).getPluginInformation(null);
            assertEquals("com.priritor.atlasplugins.samlsso", plugin.getPluginKey());
            assertEquals("1.0.0-SNAPSHOT", plugin.getPluginVersion());
            assertEquals("Confluence", plugin.getHostApplication());
            // "NONE" is also expected as license.type in the preview payload below.
            assertEquals("NONE", plugin.getLicenseType());
            assertEquals(host.getBaseUrl(), plugin.getBaseUrl());

            // The host runs inside this JVM, so it reports the test's own java.version.
            assertEquals(System.getProperty("java.version"), host.getContext().getBean(SystemInformationProvider.class).getSystemInformation().getJvmVersion());

            SystemInformationApplication application = host.getContext().getBean(SystemInformationApplicationProvider.class).getSystemInformationApplication();
            assertNotNull(application.getDbName());
            assertNotNull(application.getAppServer());
            assertFalse(application.getClustering());
            assertNotNull(application.getUsesJavaAgent());

            // the analytics preview over HTTP: the same information with the SSO configuration's analytics data
            HttpResponse<String> preview = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(host.getBaseUrl()
                    + "/rest/samlsso-admin/1.0/analytics/preview?consentLevel=1")).header("Authorization", "Basic YWRtaW46YWRtaW4=").build(),
                    HttpResponse.BodyHandlers.ofString());
            JsonNode payload = new ObjectMapper().readTree(preview.body());
            // The whole body serves as the failure message, so an error response shows up in full.
            assertEquals("confluence", payload.get("host").get("name").asText(), preview.body());
            assertEquals(application.getDbName(), payload.get("host").get("dbName").asText());
            assertEquals("NONE", payload.get("license").get("type").asText());
            // idps-len is 0 in the configuration of the freshly started host.
            assertEquals(0, payload.get("config").get("idps-len").asInt());
        } finally {
            host.stop();
        }
    }
}
