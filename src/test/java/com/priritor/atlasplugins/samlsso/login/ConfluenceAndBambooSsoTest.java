/*
 * Runs SAML login and logout end to end on a Confluence host and a Bamboo host against a local
 * SAML IdP server that knows one user, alice, using the browser and configuration helpers of
 * SamlLoginTest. Both hosts are licensed and configured once, and any test that changes a host's
 * configuration restores it with configure(host, Map.of()) in a finally block, because later tests
 * assume the plain setup. Besides redirects and single logout, the tests cover Crowd's
 * lastAuthenticated attribute, Confluence cluster messages and read-only mode, tracker e-mails
 * through each product's mail, login-page rules and deactivated users.
 */
package com.priritor.atlasplugins.samlsso.login;

import com.atlassian.confluence.event.events.cluster.ClusterEventWrapper;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.mail.Email;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.confluence.SAMLSsoPluginEvent;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.tracker.activeobjects.ActiveObjectAuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.StandinAccessModeService;
import standin.StandinBambooMailService;
import standin.StandinEventPublisher;
import standin.StandinMultiQueueTaskManager;
import standin.StandinUsers;
import standin.servers.SamlIdpServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SAML login and logout on the Confluence and Bamboo stand-in hosts against the replacement IdP (with the Jira
 * test's browser), and what those products add: cluster messages, read-only mode, the tracker e-mail.
 */
class ConfluenceAndBambooSsoTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static Host confluence;
    private static Host bamboo;
    private static SamlIdpServer idp;

    @BeforeAll
    static void start() throws Exception {
        confluence = Host.start("confluence", 0);
        bamboo = Host.start("bamboo", 0);
        // The IdP serves alice with the attributes and group that configure maps onto the user,
        // and port 0 lets it take a free port.
        idp = new SamlIdpServer(MAPPER.readTree("{\"users\": [{\"name\": \"alice\", \"nameId\": \"alice@example.com\", \"attributes\":"
                + " {\"uid\": \"alice\", \"email\": \"alice@example.com\", \"displayName\": \"Alice A\"}, \"groups\": [\"dev\"]}]}"), 0);
        for (Host host : List.of(confluence, bamboo)) {
            // Each host needs a valid license and the IdP configuration before any SSO request is
            // accepted.
            SamlLoginTest.license(host, true);
            configure(host, Map.of());
        }
    }

    @AfterAll
    static void stop() {
        idp.stop();
        confluence.stop();
        bamboo.stop();
    }

    @Test
    void confluenceLoginAndSingleLogout() throws Exception {
        String base = confluence.getBaseUrl();
        SamlLoginTest.Browser browser = new SamlLoginTest.Browser();
        // Following every redirect through the IdP and back, the browser ends on the decoded
        // os_destination.
        browser.go(base + "/login.action?os_destination=%2Fdisplay%2FSPACE%2FHome");
        assertEquals(base + "/display/SPACE/Home", browser.url);
        StandinUsers.User alice = confluence.getContext().getBean(StandinUsers.class).getUser("alice");
        assertEquals("Alice A", alice.fullName());
        // dev comes from the IdP and product-users is the group that configure passes as the
        // default for created users.
        assertEquals(Set.of("dev", "product-users"), alice.groups());
        assertTrue(whoAmI(browser, base).contains("alice"));
        assertLogsOut(browser, base, "/logout.action");
    }

    @Test
    void bambooLoginOnTheLoginPageOfItsVersionAndSingleLogout() throws Exception {
        String base = bamboo.getBaseUrl();
        SamlLoginTest.Browser browser = new SamlLoginTest.Browser();
        // Bamboo 9 (the stand-in's version) has its login page at userlogin!doDefault.action
        browser.go(base + "/userlogin!doDefault.action?os_destination=%2Fbrowse%2FPROJ-PLAN");
        assertEquals(base + "/browse/PROJ-PLAN", browser.url);
        assertTrue(whoAmI(browser, base).contains("alice"));
        assertLogsOut(browser, base, "/userLogout.action");
    }

    @Test
    void logoutIsLeftToTheHostWithoutRedirectionAndEndsOnTheLogoutUrlWithUrl() throws Exception {
        for (Host host : List.of(confluence, bamboo)) {
            String base = host.getBaseUrl();
            // Each product has its own logout page, and the login test needs the matching one.
            String logoutPage = host == confluence ? "/logout.action" : "/userLogout.action";
            try {
                configure(host, Map.of("overrideLoggedOutUrlMethod", "NO_REDIRECTION"));
                SamlLoginTest.Browser browser = new SamlLoginTest.Browser();
                // Logging in first, so that the logout below has a session to end.
                browser.go(base + "/plugins/servlet/samlsso");
                // Without following redirects, location shows the first answer of the logout page;
                // null means the host logs out by itself under NO_REDIRECTION.
                browser.follow = false;
                browser.go(base + logoutPage);
                assertEquals(null, browser.location);
                configure(host, Map.of("overrideLoggedOutUrlMethod", "URL", "logoutUrl", base + "/bye"));
                // The IdP's single logout answers back to this host's logout servlet, which then
                // sends the browser on to the configured URL.
                idp.setSpLogoutUrl(base + "/plugins/servlet/samlsso/logout");
                browser.follow = true;
                browser.go(base + logoutPage);
                assertEquals(base + "/bye", browser.url);
                assertFalse(whoAmI(browser, base).contains("alice"));
            } finally {
                configure(host, Map.of());
            }
        }
    }

    @Test
    void loginIsRecordedInCrowdsLastAuthenticatedThatTheFirstLoginDetectionReads() throws Exception {
        for (Host host : List.of(confluence, bamboo)) {
            // lastAuthenticated holds milliseconds as a string, so it must not be earlier than
            // this timestamp taken before the login.
            long before = System.currentTimeMillis();
            new SamlLoginTest.Browser().go(host.getBaseUrl() + "/plugins/servlet/samlsso");
            String last = host.getContext().getBean(CrowdService.class).getUserWithAttributes("alice").getValue("lastAuthenticated");
            assertTrue(last != null && Long.parseLong(last) >= before, host.getBaseUrl() + ": " + last);
        }
    }

    @Test
    void confluenceHandsMessagesOfOtherNodesToTheListeners() {
        // Fetched by bean name, which picks the Confluence notificator out of the context.
        ClusterNotificator notificator = confluence.getContext().getBean("clusterNotificator", ClusterNotificator.class);
        List<String> received = new ArrayList<>();
        notificator.addListener(received::add);
        List<Object> published = new ArrayList<>();
        StandinEventPublisher events = confluence.getContext().getBean(StandinEventPublisher.class);
        Object spy = new Object() {
            @com.atlassian.event.api.EventListener
            public void on(SAMLSsoPluginEvent event) {
                published.add(event.getMessage());
            }
        };
        events.register(spy);
        try {
            // send publishes a SAMLSsoPluginEvent locally, where the spy sees it, but the
            // notificator's own listeners get nothing. Only a SAMLSsoPluginEvent wrapped as a
            // cluster event reaches them, and a wrapper around another payload is ignored.
            notificator.send("configuration changed");
            assertEquals(List.of("configuration changed"), published);
            assertTrue(received.isEmpty(), "the node's own message is not handed on");
            events.publish(new ClusterEventWrapper(this, new SAMLSsoPluginEvent(this, "reload")));
            events.publish(new ClusterEventWrapper(this, "another plug-in's event"));
            assertEquals(List.of("reload"), received);
        } finally {
            events.unregister(spy);
        }
    }

    @Test
    void confluenceReadOnlyModeIsSeenAndLoginStillWorks() throws Exception {
        StandinAccessModeService accessMode = confluence.getContext().getBean(StandinAccessModeService.class);
        ActiveObjectAuthenticationTrackerRepository trackers =
                confluence.getContext().getBean(ActiveObjectAuthenticationTrackerRepository.class);
        assertFalse(trackers.isReadOnlyMode());
        // The number of stored trackers before read-only mode, compared after the login below.
        int stored = trackers.count(0, 0, 0, 0, null, null, null);
        accessMode.setReadOnly(true);
        try {
            assertTrue(trackers.isReadOnlyMode());
            SamlLoginTest.Browser browser = new SamlLoginTest.Browser();
            browser.go(confluence.getBaseUrl() + "/plugins/servlet/samlsso");
            assertTrue(whoAmI(browser, confluence.getBaseUrl()).contains("alice"));
            // The login succeeds in read-only mode without adding a tracker.
            assertEquals(stored, trackers.count(0, 0, 0, 0, null, null, null), "no tracker is stored");
        } finally {
            accessMode.setReadOnly(false);
        }
    }

    @Test
    void confluenceSendsASavedConfigurationAndLoadsOneOfAnotherNode() throws Exception {
        List<String> sent = new ArrayList<>();
        StandinEventPublisher events = confluence.getContext().getBean(StandinEventPublisher.class);
        Object otherNode = new Object() {
            @com.atlassian.event.api.EventListener
            public void on(SAMLSsoPluginEvent event) {
                sent.add(event.getMessage());
            }
        };
        events.register(otherNode);
        try {
            // Saving the configuration sends exactly one cluster message, which the otherNode
            // listener captures.
            configure(confluence, Map.of());
            assertEquals(1, sent.size());
            // the other node stores a configuration without the redirection to SSO and tells this one
            PluginSettings settings = confluence.getContext().getBean(PluginSettingsFactory.class).createGlobalSettings();
            ObjectNode stored = (ObjectNode) MAPPER.readTree((String) settings.get(RunningConfiguration.SETTINGS_KEY));
            // Writing the settings directly, as another node would, with redirectToSso turned off.
            settings.put(RunningConfiguration.SETTINGS_KEY, stored.put("redirectToSso", false).toString());
            // Replaying the captured message as a cluster event makes this node reload the
            // settings. The login page then no longer redirects, so location stays null.
            events.publish(new ClusterEventWrapper(this, new SAMLSsoPluginEvent(this, sent.get(0))));
            SamlLoginTest.Browser browser = new SamlLoginTest.Browser();
            browser.follow = false;
            browser.go(confluence.getBaseUrl() + "/login.action");
            assertEquals(null, browser.location);
        } finally {
            events.unregister(otherNode);
            configure(confluence, Map.of());
        }
    }

    @Test
    void trackerStatusChangesAreMailedThroughTheProductsMail() throws Exception {
        // Confluence mails through its task manager's outbox and Bamboo through its mail service.
        // The outbox is fetched only after the status change, through the supplier.
        assertMailed(confluence, () -> confluence.getContext().getBean(StandinMultiQueueTaskManager.class).getOutbox());
        assertMailed(bamboo, () -> bamboo.getContext().getBean(StandinBambooMailService.class).getOutbox());
    }

    // rules

    @Test
    void loginPagesGoToSsoButNotWithNossoAndOtherPagesAreLeftAlone() throws Exception {
        SamlLoginTest.Browser browser = new SamlLoginTest.Browser();
        // Redirects are not followed, so location holds only the first redirect of each page.
        browser.follow = false;
        browser.go(confluence.getBaseUrl() + "/login.action");
        assertEquals(confluence.getBaseUrl() + "/plugins/servlet/samlsso", browser.location);
        // The nosso parameter keeps the login page from redirecting to SSO.
        browser.go(confluence.getBaseUrl() + "/login.action?nosso");
        assertEquals(null, browser.location);
        browser.go(bamboo.getBaseUrl() + "/userlogin!doDefault.action");
        assertEquals(bamboo.getBaseUrl() + "/plugins/servlet/samlsso", browser.location);
        // the login page of other Bamboo versions is not Bamboo 9's
        browser.go(bamboo.getBaseUrl() + "/userlogin.action");
        assertEquals(null, browser.location);
    }

    @Test
    void loginIsRefusedForADeactivatedUser() throws Exception {
        StandinUsers users = bamboo.getContext().getBean(StandinUsers.class);
        // alice may not exist on Bamboo yet when no login test has created her, so she is added
        // with a password and the dev group.
        if (users.getUser("alice") == null) {
            users.addUser("alice", "secret", "dev");
        }
        users.setActive("alice", false);
        try {
            SamlLoginTest.Browser browser = new SamlLoginTest.Browser();
            String page = browser.go(bamboo.getBaseUrl() + "/plugins/servlet/samlsso");
            // SSO for an inactive user is refused with 403, and no session is left behind.
            assertEquals(403, browser.status, page);
            assertFalse(whoAmI(browser, bamboo.getBaseUrl()).contains("alice"));
        } finally {
            users.setActive("alice", true);
        }
    }

    // helpers

    private static void assertLogsOut(SamlLoginTest.Browser browser, String base, String logoutPage) throws Exception {
        // Lets the IdP's single logout send the browser back to this host's logout servlet.
        idp.setSpLogoutUrl(base + "/plugins/servlet/samlsso/logout");
        String page = browser.go(base + logoutPage);
        // The path must pass the IdP's SLO endpoint and end on the logged-out page, which carries
        // a t parameter.
        assertTrue(browser.visited.stream().anyMatch(url -> url.startsWith(idp.getBaseUrl() + "/slo")), browser.visited::toString);
        assertTrue(browser.url.startsWith(base + "/plugins/servlet/samlsso/logout/loggedout?t="), browser.url);
        assertTrue(page.contains("You have been logged out"), page);
        assertFalse(whoAmI(browser, base).contains("alice"));
    }

    private static void assertMailed(Host host, java.util.function.Supplier<List<Email>> outbox) throws Exception {
        // The tracker address must be in the allowed list, or no mail is sent.
        configure(host, Map.of("allowedNotificationEmailAddresses", List.of("ops@example.com")));
        try {
            AuthenticationTracker tracker = host.getContext().getBean(AuthenticationTrackerRepository.class).create();
            tracker.setNotificationMail("ops@example.com");
            // The status change sends the mail, and the last entry in the outbox is expected to be
            // that mail.
            tracker.setStatus(SAMLAuthenticationTracker.Status.FAILED);
            Email mail = outbox.get().get(outbox.get().size() - 1);
            assertEquals("ops@example.com", mail.getTo());
            assertTrue(mail.getSubject().contains(tracker.getTrackerId() + " status changed to FAILED"), mail.getSubject());
        } finally {
            configure(host, Map.of());
        }
    }

    /** A REST call that needs a user: its answer names the session's user, if any. */
    private static String whoAmI(SamlLoginTest.Browser browser, String base) throws Exception {
        return browser.go(base + "/rest/samlsso-admin/1.0/config");
    }

    /** Puts a configuration with the IdP (user creation on, name, full name, e-mail and groups mapped). */
    private static void configure(Host host, Map<String, Object> settings) throws Exception {
        // New users join product-users, and the settings are added to the base IdP configuration;
        // an empty map restores the plain setup.
        SamlLoginTest.configure(host.getBaseUrl(), idp, "product-users", settings);
    }
}
