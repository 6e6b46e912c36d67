/*
 * Starts a Host for each test on a free port and stops it in finally, so the port is freed even
 * when an assertion fails. The first test checks the base URL, the absence of a license and a 404
 * for an unknown REST path; the second checks that basic auth as admin:admin is resolved to a
 * system administrator.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class HostTest {

    @Test
    void startsOnAFreePortAndAnswersHttp() throws Exception {
        Host host = Host.start("jira", 0);
        try {
            assertTrue(host.getPort() > 0);
            // The application base URL must be localhost with the port that was picked.
            assertEquals("http://localhost:" + host.getPort(),
                    host.getContext().getBean(ApplicationProperties.class).getBaseUrl(UrlMode.ABSOLUTE));
            // A fresh host has no license; ScimTest's license helper is what sets one.
            assertFalse(host.getContext().getBean(PluginLicenseManager.class).getLicense().isDefined());
            HttpResponse<String> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(host.getBaseUrl() + "/rest/samlsso-admin/1.0/nothing")).build(),
                    HttpResponse.BodyHandlers.ofString());
            // An unknown path under the REST root answers 404.
            assertEquals(404, response.statusCode());
        } finally {
            host.stop();
        }
    }

    @Test
    void basicAuthAdminIsSystemAdministrator() throws Exception {
        Host host = Host.start("jira", 0);
        try {
            UserManager userManager = host.getContext().getBean(UserManager.class);
            // The user is resolved from the Authorization header alone, without a session.
            UserProfile admin = userManager.getRemoteUser(basicAuth("admin", "admin"));
            assertEquals("admin", admin.getUsername());
            assertTrue(userManager.isSystemAdmin(admin.getUserKey()));
            // A wrong password resolves to no user at all.
            assertNull(userManager.getRemoteUser(basicAuth("admin", "wrong")));
        } finally {
            host.stop();
        }
    }

    /** A request without a session whose only header is the basic auth one. */
    private static HttpServletRequest basicAuth(String user, String password) {
        String header = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getHeader") && "Authorization".equals(args[0]) ? header : null);
    }
}
