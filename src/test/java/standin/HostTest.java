package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class HostTest {

    @Test
    void startsOnAFreePortAndAnswersHttp() throws Exception {
        Host host = Host.start("jira", 0);
        try {
            assertTrue(host.getPort() > 0);
            assertEquals("http://localhost:" + host.getPort(),
                    host.getContext().getBean(ApplicationProperties.class).getBaseUrl(UrlMode.ABSOLUTE));
            assertFalse(host.getContext().getBean(PluginLicenseManager.class).getLicense().isDefined());
            HttpResponse<String> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/rest/samlsso-admin/1.0/nothing")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(404, response.statusCode());
        } finally {
            host.stop();
        }
    }
}
