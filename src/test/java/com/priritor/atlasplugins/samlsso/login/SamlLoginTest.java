/*
 * Runs end-to-end SAML login, logout, user provisioning, IdP selection, service desk redirects,
 * cleanup and cluster sync against one host and one IdP server, both started once for the whole
 * class. The IdP server is seeded with a single user, alice. Before every test the plugin
 * configuration is rewritten through the admin REST endpoint, so no test inherits another's
 * settings. Browser walks the SAML POST binding hops by following 302s and submitting self-posting
 * forms. Results are read back from the host's beans (users, trackers, mail outbox, ActiveObjects)
 * and from REST calls.
 */
package com.priritor.atlasplugins.samlsso.login;

import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.mail.Email;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.jira.JiraClusterNotificator;
import com.priritor.atlasplugins.samlsso.jira.servlet.RedirectServiceDeskVisitPortalToSsoFilter;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.cleanup.CleanupJobScheduler;
import com.priritor.atlasplugins.samlsso.responseidstore.AoStoredResponseId;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.tracker.activeobjects.AoAuthenticationTracker;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.atlassian.activeobjects.external.ActiveObjects;
import net.java.ao.DBParam;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;

import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.StandinClusterMessagingService;
import standin.StandinCrowd;
import standin.StandinLoginService;
import standin.StandinMailQueue;
import standin.StandinPluginAccessor;
import standin.StandinPluginLicenseManager;
import standin.StandinUsers;
import standin.servers.SamlIdpServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SAML login and logout on the Jira stand-in host against the replacement IdP, with a browser that keeps cookies,
 * follows redirects and submits the auto-posting forms of the SAML bindings.
 */
public class SamlLoginTest {

    /**
     * Shared by the configuration builders and by every test that parses a JSON REST answer.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Basic credentials sent only on admin REST calls. Browser requests never carry them, so
     * whoAmI reflects nothing but the browser's session cookie.
     */
    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
    /**
     * Host, IdP and base URL are static, so all tests share one running host and one IdP.
     */
    private static Host host;
    private static SamlIdpServer idp;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        // The plugin accessor reads this property while the host starts. Listing the old wrapper
        // plugin next to another one lets oldSamlWrapperPluginIsRemovedOnEnable check that
        // enabling removes only the former. The property is cleared right after start so it does
        // not linger in the JVM.
        System.setProperty(StandinPluginAccessor.OTHER_PLUGINS_PROPERTY, "com.priritor.samlwrapper-plugin,com.example.other");
        host = Host.start("jira", 0);
        System.clearProperty(StandinPluginAccessor.OTHER_PLUGINS_PROPERTY);
        base = host.getBaseUrl();
        // Alice's uid, displayName and email keys are the sources that configure maps to name,
        // full name and email. Her groups dev and ops are the groups later tests expect on the
        // account.
        idp = new SamlIdpServer(MAPPER.readTree("{\"users\": [{\"name\": \"alice\", \"nameId\": \"alice@example.com\", \"attributes\":"
                + " {\"uid\": \"alice\", \"email\": \"alice@example.com\", \"displayName\": \"Alice A\", \"preferred_username\": \"alice\","
                + " \"name\": \"Alice A\", \"sub\": \"alice-sub\"}, \"groups\": [\"dev\", \"ops\"]}]}"), 0);
        // Gives the IdP the SP endpoint it posts to when it starts a logout itself, as in
        // singleLogoutThroughTheIdpEndsOnTheLoggedOutPage.
        idp.setSpLogoutUrl(base + "/plugins/servlet/samlsso/logout");
    }

    @AfterAll
    static void stop() {
        idp.stop();
        host.stop();
    }

    @BeforeEach
    void configure() throws Exception {
        // Restores the license, because serviceDeskPortalLoginGoesToSsoWhileLicensed removes it.
        license(true);
        // An empty map yields the base configuration with no overrides.
        configure(Map.of());
        // Tests that expect alice to be created, or to be missing, rely on her not existing
        // beforehand.
        host.getContext().getBean(StandinUsers.class).removeUser("alice");
    }

    @Test
    void protectedPageLeadsThroughTheIdpAndCreatesTheUser() throws Exception {
        Browser browser = new Browser();
        // The destination is URL-encoded and carries its own query. The final URL asserted next
        // shows that both the path and the query survive the round trip through the IdP.
        browser.go(base + "/login.jsp?os_destination=" + URLEncoder.encode("/browse/X-1?focus=a", StandardCharsets.UTF_8));
        assertEquals(base + "/browse/X-1?focus=a", browser.url);
        StandinUsers.User alice = host.getContext().getBean(StandinUsers.class).getUser("alice");
        assertEquals("Alice A", alice.fullName());
        assertEquals("alice@example.com", alice.email());
        // dev and ops come from the IdP. jira-software-users is the group configure puts into
        // groupsForNewUsers, and it is added because alice is created here.
        assertEquals(Set.of("dev", "ops", "jira-software-users"), alice.groups());
        assertTrue(browser.whoAmI().contains("alice"), browser.whoAmI());
        assertNotNull(host.getContext().getBean(StandinLoginService.class).getLoginInfo("alice").getLoginCount());
        // Takes the first LOGGED_IN tracker found for alice. Its selection method is DEFAULT
        // because the base configuration has only one IdP.
        AuthenticationTracker tracker = trackers().find(0, 0, 0, 0, List.of(SAMLAuthenticationTracker.Status.LOGGED_IN), null,
                SAMLAuthenticationTrackerRepository.OrderBy.CREATED, 0, 10, true, "alice").get(0);
        assertTrue(tracker.isCreatedUser());
        assertEquals("/browse/X-1?focus=a", tracker.getOriginalUrl());
        assertEquals("DEFAULT", tracker.getSelectionMethod());
    }

    @Test
    void existingUserIsUpdatedAndLoggedInBySecondPass() throws Exception {
        StandinUsers users = host.getContext().getBean(StandinUsers.class);
        // Alice exists beforehand with only group dev. updateExisting is on in the base IdP
        // config, so the login rewrites her full name and adds ops.
        users.addUser("alice", "secret", "dev");
        Browser browser = new Browser();
        browser.go(base + "/plugins/servlet/samlsso?redirectTo=%2Fsecure%2FDashboard.jspa");
        // the dashboard goes through the redirect servlet (JRASERVER-63278)
        assertEquals(base + "/secure/Dashboard.jspa", browser.url);
        // visited holds every hop, so this confirms the login passed a URL carrying the servlet
        // token.
        assertTrue(browser.visited.stream().anyMatch(url -> url.contains("ssoservlettoken=")), browser.visited::toString);
        assertEquals("Alice A", users.getUser("alice").fullName());
        assertTrue(users.getUser("alice").groups().containsAll(Set.of("dev", "ops")));
        assertTrue(browser.whoAmI().contains("alice"));
    }

    @Test
    void removeFromGroupsLeavesTheUserInTheMappedGroupsOnly() throws Exception {
        StandinUsers users = host.getContext().getBean(StandinUsers.class);
        users.addUser("alice", "secret", "dev", "old");
        // The key starts with "remove", so configure puts it into the first IdP's settings. Only
        // dev and ops remain: old is removed, and jira-software-users is not added because alice
        // already existed.
        configure(Map.of("removeFromGroups", true));
        new Browser().go(base + "/plugins/servlet/samlsso");
        assertEquals(Set.of("dev", "ops"), users.getUser("alice").groups());
    }

    @Test
    void removeFromGroupsKeepsTheGroupsWhenTheGroupMappingFails() throws Exception {
        StandinUsers users = host.getContext().getBean(StandinUsers.class);
        users.addUser("alice", "secret", "dev", "old");
        // groupsCode swaps the source of the ATTR_GROUPS mapping for a Groovy script. Alice has no
        // department attribute, so the group mapping fails, and the asserted groups show her
        // memberships are left unchanged.
        configure(Map.of("removeFromGroups", true, "groupsCode", "department.toUpperCase()"));
        new Browser().go(base + "/plugins/servlet/samlsso");
        assertEquals(Set.of("dev", "old"), users.getUser("alice").groups());
    }

    @Test
    void theUrlIsInTheRelayStateOnlyIfTheIdpSaysSo() throws Exception {
        // Runs the same flow with the flag off, then on, using a new browser each time.
        for (boolean included : List.of(false, true)) {
            configure(Map.of("includeUrlInRelayState", included));
            Browser browser = new Browser();
            // Makes go return the IdP's self-posting SAMLResponse form instead of submitting it,
            // so its RelayState field can be inspected.
            browser.stopAtResponse = true;
            String form = browser.go(base + "/plugins/servlet/samlsso?redirectTo=%2Fbrowse%2FX-3");
            assertEquals(included, form.contains("name=\"RelayState\" value=\"/browse/X-3\""), form);
            browser.stopAtResponse = false;
            // Submitting the form finishes the login. Both iterations end on /browse/X-3, so the
            // target is reached whether or not the URL is in the RelayState.
            browser.submit(form);
            assertEquals(base + "/browse/X-3", browser.url);
        }
    }

    @Test
    void jiraLogoutIsLeftAloneWithoutRedirectionAndEndsOnTheLogoutUrlWithUrl() throws Exception {
        // Logs in first under NO_REDIRECTION. With follow off, the Jira logout's Location header
        // can then be checked.
        configure(Map.of("overrideLoggedOutUrlMethod", "NO_REDIRECTION"));
        Browser browser = new Browser();
        browser.go(base + "/plugins/servlet/samlsso");
        browser.follow = false;
        browser.go(base + "/secure/Logout!default.jspa");
        // A null Location means the logout response did not redirect at all.
        assertNull(browser.location);
        // The session from the earlier login is still open, since configure does not touch browser
        // sessions. With method URL, the logout goes through the IdP's /slo and ends on logoutUrl.
        configure(Map.of("overrideLoggedOutUrlMethod", "URL", "logoutUrl", base + "/bye"));
        browser.follow = true;
        browser.go(base + "/secure/Logout!default.jspa");
        assertTrue(browser.visited.stream().anyMatch(url -> url.startsWith(idp.getBaseUrl() + "/slo")), browser.visited::toString);
        assertEquals(base + "/bye", browser.url);
        assertFalse(browser.whoAmI().contains("alice"));
    }

    @Test
    void singleLogoutThroughTheIdpEndsOnTheLoggedOutPage() throws Exception {
        // the logout URL is only for the method URL
        configure(Map.of("logoutUrl", base + "/bye"));
        Browser browser = new Browser();
        browser.go(base + "/plugins/servlet/samlsso");
        assertTrue(browser.whoAmI().contains("alice"));
        // The base configuration uses LOGGED_OUT_PAGE, so the single logout ends on the plugin's
        // logged-out page rather than on logoutUrl.
        String page = browser.go(base + "/secure/Logout!default.jspa");
        assertTrue(browser.visited.stream().anyMatch(url -> url.startsWith(idp.getBaseUrl() + "/slo")), browser.visited::toString);
        assertTrue(browser.url.startsWith(base + "/plugins/servlet/samlsso/logout/loggedout?t="), browser.url);
        assertTrue(page.contains("You have been logged out"), page);
        assertFalse(browser.whoAmI().contains("alice"));
        // a logout the IdP starts ends the SP session too
        browser.go(base + "/plugins/servlet/samlsso");
        assertTrue(browser.whoAmI().contains("alice"));
        // The IdP's logout form posts to the SP logout URL set in start, and Browser submits it
        // automatically.
        browser.go(idp.getBaseUrl() + "/slo/initiate?user=alice");
        assertFalse(browser.whoAmI().contains("alice"));
    }

    @Test
    void spMetadata() throws Exception {
        // Both the entity ID and the ACS Location are the plugin servlet URL under the host's
        // base.
        String metadata = new Browser().go(base + "/plugins/servlet/samlsso/metadata");
        assertTrue(metadata.contains("entityID=\"" + base + "/plugins/servlet/samlsso\""), metadata);
        assertTrue(metadata.contains("Location=\"" + base + "/plugins/servlet/samlsso\""), metadata);
    }

    @Test
    void eachLoginIsTrackedAndAReplayedResponseIsRefused() throws Exception {
        Browser first = new Browser();
        first.stopAtResponse = true;
        // Keeps the IdP's SAMLResponse form so the exact same response can be posted twice.
        String form = first.go(base + "/plugins/servlet/samlsso?redirectTo=%2Fbrowse%2FX-2");
        first.stopAtResponse = false;
        first.submit(form);
        assertEquals(base + "/browse/X-2", first.url);
        // A second Browser has its own cookie jar. Posting the already used response from it must
        // be refused with 403 and must not open a session.
        Browser attacker = new Browser();
        String refused = attacker.submit(form);
        assertEquals(403, attacker.status);
        assertTrue(refused.contains("Login failed"), refused);
        assertFalse(attacker.whoAmI().contains("alice"));
        // The first FAILED tracker returned must carry the "(replay)" marker in its status
        // message.
        List<AuthenticationTracker> failed = trackers().find(0, 0, 0, 0, List.of(SAMLAuthenticationTracker.Status.FAILED), null,
                SAMLAuthenticationTrackerRepository.OrderBy.CREATED, 0, 1, true, "");
        assertTrue(failed.get(0).getStatusMessage().contains("(replay)"), failed.get(0).getStatusMessage());
        // The successful login's tracker must be retrievable again by its SAML request ID.
        assertNotNull(trackers().getBySamlRequestId(trackers().find(0, 0, 0, 0, List.of(SAMLAuthenticationTracker.Status.LOGGED_IN),
                null, SAMLAuthenticationTrackerRepository.OrderBy.CREATED, 0, 1, true, "").get(0).getSamlRequestId()));
    }

    @Test
    void userFoundThroughUserSyncConnector() throws Exception {
        // Creates a JIT user sync connector through the admin REST API. The uniqueId in its JSON
        // answer is then configured on the IdP along with userUpdateMethod CONNECTOR; both keys
        // land in the IdP settings.
        HttpResponse<String> jit = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/rest/samlsso-admin/1.0/managejit"))
                .header("Authorization", ADMIN).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"idpType\":\"OTHER\",\"idpName\":\"Test IdP\",\"protocolType\":\"SAML\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
        configure(Map.of("userUpdateMethod", "CONNECTOR", "userSyncConnectorUID", MAPPER.readTree(jit.body()).get("uniqueId").asText()));
        Browser browser = new Browser();
        browser.go(base + "/plugins/servlet/samlsso");
        assertTrue(browser.whoAmI().contains("alice@example.com"), browser.whoAmI());
        // the SAML preset makes the user of the NameID
        UserWithAttributes alice = host.getContext().getBean(StandinCrowd.class)
                .getUserWithAttributes("alice@example.com");
        assertEquals("alice@example.com", alice.getValue("auth_attribute"));
        // The user must live in the connector's directory rather than in directory 1.
        assertTrue(alice.getDirectoryId() != 1L, "in the JIT connector's directory");
    }

    @Test
    void idpSelectionByEmail() throws Exception {
        // Adds IdP 2 and maps any email matching the regex example\.com to IdP 1. These keys do
        // not match the IdP prefixes, so they go into the top-level config.
        configure(Map.of("idpSelectionMethod", "EMAIL", "secondIdp", secondIdp(),
                "emailDomainsForIdpSelection", List.of(Map.of("emailDomain", "example\\.com", "idpId", 1))));
        Browser browser = new Browser();
        // With email selection and two IdPs, the SSO servlet answers with a selection page instead
        // of a login form.
        assertTrue(browser.go(base + "/plugins/servlet/samlsso").contains("selectIdp"));
        int idpId = MAPPER.readTree(browser.go(base + "/rest/samlsso-admin/1.0/idpByEmail/alice@example.com")).get("idpId").asInt();
        assertEquals(1, idpId);
        // Passing the resolved IdP and the email continues the login directly. The tracker then
        // records EMAIL as its selection method.
        browser.go(base + "/plugins/servlet/samlsso?idp=" + idpId + "&email=alice%40example.com");
        assertTrue(browser.whoAmI().contains("alice"));
        assertEquals("EMAIL", trackers().find(0, 0, 0, 0, List.of(SAMLAuthenticationTracker.Status.LOGGED_IN), null,
                SAMLAuthenticationTrackerRepository.OrderBy.CREATED, 0, 1, true, "").get(0).getSelectionMethod());
    }

    @Test
    void idpSelectionByRequestHeader() throws Exception {
        // Requests whose X-Login-Realm header is "staff" are mapped to IdP 1.
        configure(Map.of("idpSelectionMethod", "REQUEST_HEADER", "secondIdp", secondIdp(),
                "requestHeadersForIdpSelection", List.of(Map.of("name", "X-Login-Realm", "value", "staff", "idpId", 1))));
        // the header as the client names it: the servlet container keeps its case
        String form = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/plugins/servlet/samlsso"))
                .header("X-Login-Realm", "staff").build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(form.contains("action=\"" + idp.getBaseUrl() + "/sso\""), form);
    }

    @Test
    void statusChangesAreMailedAndTheNightlyJobCleansUp() throws Exception {
        // Notification mails go only to addresses on this allow list.
        configure(Map.of("allowedNotificationEmailAddresses", List.of("ops@example.com")));
        AuthenticationTracker tracker = trackers().create();
        tracker.setNotificationMail("ops@example.com");
        // The outbox is read right after this call. So the status change must queue its mail
        // before setStatus returns.
        tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
        List<Email> outbox = host.getContext().getBean(StandinMailQueue.class).getOutbox();
        Email mail = outbox.get(outbox.size() - 1);
        assertEquals("ops@example.com", mail.getTo());
        assertTrue(mail.getSubject().contains(tracker.getTrackerId() + " status changed to FAILED"), mail.getSubject());
        assertTrue(mail.getBody().contains("\"trackerId\""), mail.getBody());

        ActiveObjects ao = host.getContext().getBean(ActiveObjects.class);
        // Backdates the tracker row to lastModified 1 so the cleanup job treats it as old.
        AoAuthenticationTracker row = ao.get(AoAuthenticationTracker.class, tracker.getTrackerId());
        row.setLastModified(1);
        row.save();
        // A stored response ID created at 1 is likewise old enough to be purged.
        ao.create(AoStoredResponseId.class, new DBParam("RESPONSEID", "_old"), new DBParam("CREATED", 1L));
        // A fresh tracker that must survive, showing the cleanup removes only old rows.
        AuthenticationTracker recent = trackers().create();
        // Runs the job body directly instead of waiting for its schedule.
        host.getContext().getBean(CleanupJobScheduler.class).runJob(null);
        assertFalse(trackers().has(tracker.getTrackerId()));
        assertTrue(trackers().has(recent.getTrackerId()));
        assertFalse(host.getContext().getBean(ResponseIDStore.class).contains("_old"));
    }

    @Test
    void oldSamlWrapperPluginIsRemovedOnEnable() {
        StandinPluginAccessor plugins = host.getContext().getBean(StandinPluginAccessor.class);
        // Both plugin IDs were listed when the host started. Enabling this plugin removed the old
        // wrapper but kept the unrelated one.
        assertNull(plugins.getPlugin("com.priritor.samlwrapper-plugin"));
        assertNotNull(plugins.getPlugin("com.example.other"));
    }

    @Test
    void serviceDeskPortalLoginGoesToSsoWhileLicensed() throws Exception {
        // Only portal 1 is selected, so a login aimed at portal 2 must stay on the service desk
        // login page.
        configure(Map.of("redirectServiceDeskPortals", "SELECTED", "serviceDeskPortalsToRedirect", List.of("1")));
        Browser browser = new Browser();
        browser.follow = false;
        browser.go(base + "/servicedesk/customer/user/login?destination=portal/1");
        // The redirectTo value is the encoded path of portal 1 taken from the destination
        // parameter.
        assertEquals(base + "/plugins/servlet/samlsso?redirectTo=%2Fservicedesk%2Fcustomer%2Fportal%2F1", browser.location);
        browser.go(base + "/servicedesk/customer/user/login?destination=portal/2");
        assertEquals(null, browser.location);
        // The visitportal page leads to its own portal, not into SSO.
        browser.go(base + "/servicedesk/customer/portal/1/user/visitportal");
        assertEquals(base + "/servicedesk/customer/portal/1", browser.location);
        // Without a license, the same portal 1 login is no longer redirected.
        license(false);
        browser.go(base + "/servicedesk/customer/user/login?destination=portal/1");
        assertEquals(null, browser.location);
    }

    @Test
    void visitPortalGoesToItsPortalAndOtherPortalPagesStay() throws Exception {
        // Even with all portals redirected, the portal page itself is left alone; only visitportal
        // is redirected.
        configure(Map.of("redirectServiceDeskPortals", "ALL"));
        Browser browser = new Browser();
        browser.follow = false;
        browser.go(base + "/servicedesk/customer/portal/1/user/visitportal");
        assertEquals(base + "/servicedesk/customer/portal/1", browser.location);
        browser.go(base + "/servicedesk/customer/portal/1");
        assertEquals(null, browser.location);
        // Jira under a context path
        Map<String, Object> attributes = new HashMap<>();
        // A one-element array so the proxy lambdas can record the outcome.
        String[] location = new String[1];
        // Answers only the calls this check expects the filter to make. Any other method throws,
        // so the test fails if the filter reads more of the request.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getContextPath" -> "/jira";
                    case "getRequestURI" -> "/jira/servicedesk/customer/portal/1/user/visitportal";
                    case "getAttribute" -> attributes.get(args[0]);
                    case "setAttribute" -> attributes.put((String) args[0], args[1]);
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        // Records the URL passed to sendRedirect. For any other call it records the method name
        // instead.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, method, args) -> location[0] = method.getName().equals("sendRedirect") ? (String) args[0] : method.getName());
        // The chain writes "not redirected", so a pass-through would show up in the assertion.
        host.getContext().getBean(RedirectServiceDeskVisitPortalToSsoFilter.class).doFilter(request, response, (req, res) -> location[0] = "not redirected");
        // The redirect keeps the /jira context path in front of the portal path.
        assertEquals("/jira/servicedesk/customer/portal/1", location[0]);
    }

    // rules of the login-page redirect

    @Test
    void loginPageIsNotRedirectedForNossoNonSsoDestinationsOrWithTheRedirectionOff() throws Exception {
        configure(Map.of("nonSsoDestinations", List.of(".*/plugins/servlet/applinks.*", ".*/secure/.*"),
                "enforceSsoDestinations", List.of("/secure/Dashboard\\.jspa")));
        Browser browser = new Browser();
        browser.follow = false;
        // nosso is honoured because the base configuration sets nossoEnabled.
        browser.go(base + "/login.jsp?nosso");
        assertEquals(null, browser.location);
        browser.go(base + "/login.jsp?os_destination=%2Fplugins%2Fservlet%2Fapplinks%2Fx");
        assertEquals(null, browser.location);
        browser.go(base + "/login.jsp?os_destination=%2Fsecure%2FDashboard.jspa");
        assertEquals(base + "/plugins/servlet/samlsso?redirectTo=%2Fsecure%2FDashboard.jspa", browser.location);
        // Without a destination, the redirect goes to the SSO servlet with no redirectTo.
        browser.go(base + "/login.jsp");
        assertEquals(base + "/plugins/servlet/samlsso", browser.location);
        // With the top-level redirection off, login.jsp is never redirected.
        configure(Map.of("redirectToSso", false));
        browser.go(base + "/login.jsp");
        assertEquals(null, browser.location);
    }

    @Test
    void loginPageLeavesAUserLoggedInBySsoAlone() throws Exception {
        Browser browser = new Browser();
        browser.go(base + "/plugins/servlet/samlsso");
        assertTrue(browser.whoAmI().contains("alice"));
        browser.follow = false;
        // Once alice is logged in through SSO, login.jsp with a destination is not sent back into
        // SSO.
        browser.go(base + "/login.jsp?os_destination=%2Fbrowse%2FX-1");
        assertEquals(null, browser.location);
    }

    @Test
    void loginIsRefusedForAMissingUserWithoutCreationOrForAnUnknownToken() throws Exception {
        // The key starts with "enable", so it goes into the IdP settings. Alice is absent after
        // the BeforeEach, so the login fails for lack of a user.
        configure(Map.of("enableUserCreation", false));
        Browser browser = new Browser();
        String page = browser.go(base + "/plugins/servlet/samlsso");
        assertEquals(403, browser.status);
        assertTrue(page.contains("The user was not found"), page);
        // A token the servlet never issued is refused with the same 403 status.
        page = browser.go(base + "/plugins/servlet/samlsso?ssoservlettoken=forged");
        assertEquals(403, browser.status);
        assertTrue(page.contains("unknown or expired"), page);
    }

    @Test
    void jiraSendsASavedConfigurationAndLoadsOneOfAnotherNode() throws Exception {
        StandinClusterMessagingService cluster = host.getContext().getBean(StandinClusterMessagingService.class);
        // Cleared so that the single configure call below accounts for every message counted.
        cluster.getSent().clear();
        configure(Map.of());
        assertEquals(1, cluster.getSent().size());
        String message = cluster.getSent().get(0);
        // Messages have the form channel, a colon, then the payload. The payload is cut at the
        // first colon further down.
        assertTrue(message.startsWith(JiraClusterNotificator.CHANNEL + ":"), message);
        // the other node stores a configuration without the redirection to SSO and tells this one
        PluginSettings settings = host.getContext().getBean(PluginSettingsFactory.class).createGlobalSettings();
        // Edits the stored JSON directly, bypassing REST. Only a reload triggered by the cluster
        // message can bring redirectToSso=false into the running configuration.
        ObjectNode stored = (ObjectNode) MAPPER.readTree((String) settings.get(RunningConfiguration.SETTINGS_KEY));
        settings.put(RunningConfiguration.SETTINGS_KEY, stored.put("redirectToSso", false).toString());
        cluster.receiveFromOtherNode(JiraClusterNotificator.CHANNEL, message.substring(message.indexOf(':') + 1), "node-2");
        // Reads the running configuration back as admin. redirectToSso being false proves the host
        // reloaded the stored settings.
        HttpResponse<String> config = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/rest/samlsso-admin/1.0/config"))
                .header("Authorization", ADMIN).build(), HttpResponse.BodyHandlers.ofString());
        assertFalse(MAPPER.readTree(config.body()).get("redirectToSso").asBoolean(), config.body());
    }

    // helpers

    /** A second SAML IdP, id 2, that shares the test IdP's certificate. */
    private static ObjectNode secondIdp() throws Exception {
        // IdP 2 points at an external address and is never chosen in these tests. Its weight of 5
        // is lower than the 10 that IdP 1 gets.
        ObjectNode second = MAPPER.createObjectNode().put("protocolType", "SAML").put("id", 2).put("weight", 5).put("name", "Other")
                .put("idpId", "https://other.example.org").put("postBindingURL", "https://other.example.org/sso");
        second.putArray("certificates").add(idp.getCertificatePem());
        return second;
    }

    /**
     * Applies overrides on top of this class's IdP, putting new users into jira-software-users.
     */
    private static void configure(Map<String, Object> settings) throws Exception {
        configure(base, idp, "jira-software-users", settings);
    }

    /**
     * Puts a configuration with the IdP (user creation and mapping on, new users in the group) and the settings (top
     * level or IdP).
     */
    static void configure(String base, SamlIdpServer idp, String groupForNewUsers, Map<String, Object> settings) throws Exception {
        // IdP 1 has creation, updating and group creation on. Users are looked up by the value
        // mapped to ATTR_NAME, and logout uses the POST binding at the IdP's /slo.
        ObjectNode idpConfig = MAPPER.createObjectNode().put("protocolType", "SAML").put("id", 1).put("weight", 10)
                .put("name", "Test IdP").put("idpId", idp.getEntityId()).put("postBindingURL", idp.getBaseUrl() + "/sso")
                .put("postBindingLogoutURL", idp.getBaseUrl() + "/slo").put("selectedLogoutBinding", "POST")
                .put("sendLogoutResponseAfterLogoutRequest", true).put("enableUserCreation", true).put("updateExisting", true)
                .put("addNonExistingGroups", true).put("userUpdateMethod", "SAML").put("findByAttributeName", "ATTR_NAME");
        idpConfig.putArray("certificates").add(idp.getCertificatePem());
        idpConfig.putArray("groupsForNewUsers").add(groupForNewUsers);
        ArrayNode mappings = idpConfig.putArray("attributeTransformations");
        // Each of the four IdP attributes is read as a SINGLE value into a SYSTEM field. Map.of
        // has no fixed order, so the array order may vary between runs.
        Map.of("uid", "ATTR_NAME", "displayName", "ATTR_FULLNAME", "email", "ATTR_EMAIL", "groups", "ATTR_GROUPS").forEach((source, target) ->
                mappings.addObject().<ObjectNode>set("source", MAPPER.createObjectNode().put("type", "SINGLE").put("key", source))
                        .set("target", MAPPER.createObjectNode().put("type", "SYSTEM").put("name", target)));
        // Top-level defaults: redirect to SSO, nosso allowed and the logged-out page after logout.
        ObjectNode config = MAPPER.createObjectNode().put("version", 15).put("redirectToSso", true).put("nossoEnabled", true)
                .put("overrideLoggedOutUrlMethod", "LOGGED_OUT_PAGE");
        config.putArray("idpConfigurations").add(idpConfig);
        // secondIdp is appended as a further IdP. groupsCode replaces the group mapping's source.
        // Keys starting with enable, userSync, include or remove, and userUpdateMethod, go into
        // IdP 1; any other key goes to the top level. For example, "enableUserCreation" lands on
        // IdP 1 and "logoutUrl" on the top level.
        settings.forEach((key, value) -> {
            if (key.equals("secondIdp")) {
                ((ArrayNode) config.get("idpConfigurations")).add((ObjectNode) value);
            } else if (key.equals("groupsCode")) {
                mappings.forEach(mapping -> {
                    if (mapping.at("/target/name").asText().equals("ATTR_GROUPS")) {
                        ((ObjectNode) mapping).set("source", MAPPER.createObjectNode().put("type", "GROOVY").put("code", (String) value));
                    }
                });
            } else {
                (key.startsWith("enable") || key.startsWith("userSync") || key.startsWith("include") || key.startsWith("remove")
                        || key.equals("userUpdateMethod") ? idpConfig : config).set(key, MAPPER.valueToTree(value));
            }
        });
        // Replaces the whole configuration in a single PUT. A status other than 204 fails the
        // calling test and shows the response body.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/rest/samlsso-admin/1.0/config"))
                .header("Authorization", ADMIN).header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(config.toString())).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(204, response.statusCode(), response.body());
    }

    private static AuthenticationTrackerRepository trackers() {
        return host.getContext().getBean(AuthenticationTrackerRepository.class);
    }

    private static void license(boolean licensed) {
        license(host, licensed);
    }

    /**
     * The proxy license reports itself valid and has no support entitlement number; any other
     * method throws. Unlicensed means a null license.
     */
    static void license(Host host, boolean licensed) {
        PluginLicense license = (PluginLicense) java.lang.reflect.Proxy.newProxyInstance(SamlLoginTest.class.getClassLoader(),
                new Class<?>[] {PluginLicense.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "isValid" -> true;
                    case "getSupportEntitlementNumber" -> Option.none();
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        host.getContext().getBean(StandinPluginLicenseManager.class).setLicense(licensed ? license : null);
    }

    /** A browser: cookies, redirects (if {@link #follow}) and the auto-submitted forms of the SAML bindings. */
    public static class Browser {
        /**
         * Each Browser has its own CookieManager, so two browsers hold separate sessions.
         * HttpClient follows no redirects by default, which is why handle follows them itself.
         */
        private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        /**
         * Every response URL across all calls, in order. The list is never cleared.
         */
        final List<String> visited = new ArrayList<>();
        boolean follow = true;
        /** Whether to stop at (and return) the IdP's form that posts a SAMLResponse. */
        boolean stopAtResponse;
        /**
         * url, location and status describe the last response handled.
         */
        public String url;
        String location;
        int status;

        public String go(String target) throws Exception {
            return handle(client.send(HttpRequest.newBuilder(URI.create(target)).build(), HttpResponse.BodyHandlers.ofString()));
        }

        /** Submits the page's first form with its hidden fields. */
        String submit(String page) throws Exception {
            // Takes the first action attribute in the page as the target to post to.
            Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
            assertTrue(action.find(), page);
            Map<String, String> fields = new LinkedHashMap<>();
            // Collects every name/value pair in the page. A repeated name keeps its first position
            // but takes the last value found.
            Matcher field = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
            while (field.find()) {
                // Entities are unescaped with &amp; last, so an escaped "&amp;lt;" becomes "&lt;"
                // rather than "<".
                fields.put(field.group(1), field.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
            }
            StringBuilder form = new StringBuilder();
            fields.forEach((k, v) -> form.append(form.length() == 0 ? "" : "&").append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
            // The action URL also gets &amp; unescaped before it is requested.
            return handle(client.send(HttpRequest.newBuilder(URI.create(action.group(1).replace("&amp;", "&")))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString()));
        }

        /** The answer of a REST call that needs a user: names the session's user, if any. */
        String whoAmI() throws Exception {
            // Calls the config endpoint without credentials. The tests only check whether alice's
            // name appears in the body.
            return client.send(HttpRequest.newBuilder(URI.create(base + "/rest/samlsso-admin/1.0/config")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
        }

        private String handle(HttpResponse<String> response) throws Exception {
            // This is the URI of the response's request, so after followed redirects url ends on
            // the last hop.
            url = response.uri().toString();
            visited.add(url);
            status = response.statusCode();
            location = response.headers().firstValue("Location").orElse(null);
            // Only status 302 is followed. A relative Location is resolved against the current
            // URI.
            if (follow && status == 302) {
                return go(response.uri().resolve(location).toString());
            }
            // Self-posting forms are submitted, except a SAMLResponse form when stopAtResponse is
            // set. AuthnRequest forms are always posted.
            if (response.body().contains("document.forms[0].submit()") && !(stopAtResponse && response.body().contains("SAMLResponse"))) {
                return submit(response.body());
            }
            return response.body();
        }
    }
}
