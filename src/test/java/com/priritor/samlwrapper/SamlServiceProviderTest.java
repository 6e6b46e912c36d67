package com.priritor.samlwrapper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.SamlRunningIdPConfiguration;
import com.priritor.samlwrapper.api.LoginHandler;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.LogoutHandler;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.SamlMessage;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.impl.SAMLWrapperImpl;
import com.priritor.samlwrapper.api.metadata.IdpMetadata;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.tracker.DummyAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.servers.SamlIdpServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SAML engine as a service provider against the replacement IdP: a small SP (servlets on Jetty calling
 * {@link SAMLWrapper} the way the SSO servlets do) and a browser that follows redirects and auto-submitted forms.
 */
class SamlServiceProviderTest {

    private static SamlIdpServer idp;
    private static Server jetty;
    private static String spBase;
    private static X509Certificate spCertificate;
    private static String spKeyPem;
    private static final SAMLWrapper samlWrapper = new SAMLWrapperImpl();
    private static final Set<String> takenIds = ConcurrentHashMap.newKeySet();
    private static volatile Sp sp;
    private static volatile SamlIdpConfigurationData idpData;
    private static volatile LoginInformation loggedIn;
    private static volatile boolean loggedOut;

    /** The SP side of the configuration. */
    static class Sp implements SAMLWrapperConfiguration {
        String entityId = "urn:test:sp";
        String key;
        String certificate;

        public String getEntityId() { return entityId; }
        public int getClockSkew() { return 10; }
        public String getPrivateKeyPEM() { return key; }
        public String getCertificatePEM() { return certificate; }
        public MetadataInformation getMetadataInformation() { return null; }
    }

    /** The login and logout handlers: remember who logged in or out. */
    static class Handlers implements LoginHandler, LogoutHandler {
        public void login(HttpServletRequest req, HttpServletResponse resp, LoginInformation information, SAMLAuthenticationTracker tracker,
                          String sessionIndex, String nameId, String idpId) throws IOException {
            loggedIn = information;
            resp.getWriter().write("logged in " + nameId);
        }

        public void authenticateByToken(HttpServletRequest req, HttpServletResponse resp, String token, boolean rememberMe, SAMLAuthenticationTracker tracker) {
        }

        public boolean isServiceDeskLogin(String url) { return false; }

        public void logout(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker) {
            loggedOut = true;
            req.getSession().invalidate();
        }

        public void showLoggedOutPage(HttpServletRequest req, HttpServletResponse resp, SAMLAuthenticationTracker tracker) throws IOException {
            resp.getWriter().write("logged out");
        }
    }

    /** The SP's endpoints: start login and logout, ACS, single logout; the session keeps the request pending. */
    static class SpServlet extends HttpServlet {
        private final ResponseIDStore store = new ResponseIDStore() {
            public boolean contains(String id) { return takenIds.contains(id); }
            public void add(String id) { takenIds.add(id); }
            public Collection<String> getIds() { return takenIds; }
            public int cleanup(long maxAge) { return 0; }
        };

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            SAMLAuthenticationTracker tracker = new DummyAuthenticationTracker("test", null);
            SamlRunningIdPConfiguration idpConfiguration = new SamlRunningIdPConfiguration(idpData, "jira", null);
            try {
                switch (req.getPathInfo()) {
                    case "/login":
                        req.getSession().setAttribute("request", samlWrapper.sendAuthnRequest(req, resp, sp, idpConfiguration, spBase + "/acs",
                                req.getParameter("relay"), req.getParameter("force") != null, tracker));
                        break;
                    case "/acs":
                        SamlMessage response = samlWrapper.readMessage(req, tracker);
                        samlWrapper.processResponse(req, resp, response, sp, idpConfiguration, spBase + "/acs",
                                (String) req.getSession().getAttribute("request"), store, new Handlers(), tracker);
                        break;
                    case "/logout":
                        req.getSession().setAttribute("logoutRequest", samlWrapper.sendLogoutRequest(resp, sp, idpConfiguration,
                                (String) req.getSession().getAttribute("samlNameID"), (String) req.getSession().getAttribute("samlSessionIndex"), null, tracker));
                        break;
                    default:
                        SamlMessage message = samlWrapper.readMessage(req, tracker);
                        if ("LogoutRequest".equals(message.getType())) {
                            samlWrapper.processLogoutRequest(req, resp, message, sp, idpConfiguration, spBase + "/slo", new Handlers(), tracker);
                        } else {
                            samlWrapper.validateLogoutResponse(req, message, sp, idpConfiguration, spBase + "/slo",
                                    (String) req.getSession().getAttribute("logoutRequest"), tracker);
                            resp.getWriter().write("logout confirmed");
                        }
                }
            } catch (SamlAuthenticationException e) {
                resp.sendError(403, e.getMessage());
            }
        }
    }

    @BeforeAll
    static void start() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        spCertificate = SamlIdpServer.selfSignedCertificate(keys, "test SP");
        spKeyPem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----";
        jetty = new Server();
        ServerConnector connector = new ServerConnector(jetty);
        connector.setHost("localhost");
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addServlet(new ServletHolder(new SpServlet()), "/sp/*");
        jetty.setHandler(context);
        jetty.start();
        spBase = "http://localhost:" + connector.getLocalPort() + "/sp";
        idp = new SamlIdpServer(new ObjectMapper().readTree("{\"users\": [{\"name\": \"alice\", \"nameId\": \"alice@example.com\","
                + " \"attributes\": {\"email\": \"alice@example.com\", \"displayName\": \"Alice A\"}, \"groups\": [\"dev\", \"ops\"]}]}"), 0);
    }

    @AfterAll
    static void stop() throws Exception {
        idp.stop();
        jetty.stop();
    }

    @BeforeEach
    void configure() throws Exception {
        sp = new Sp();
        idpData = new SamlIdpConfigurationData();
        idpData.idpId = idp.getEntityId();
        idpData.postBindingURL = idp.getBaseUrl() + "/sso";
        idpData.redirectBindingURL = idp.getBaseUrl() + "/sso";
        idpData.postBindingLogoutURL = idp.getBaseUrl() + "/slo";
        idpData.redirectBindingLogoutURL = idp.getBaseUrl() + "/slo";
        idpData.selectedLogoutBinding = SamlIdpConfigurationData.LogoutBinding.POST;
        idpData.certificates = List.of(idp.getCertificatePem());
        idpData.isValidateDestination = true;
        idpData.sendLogoutResponseAfterLogoutRequest = true;
        idp.setSigning(SamlIdpServer.Signing.ASSERTION);
        idp.setSpCertificate(null);
        idp.setEncryptFor(null);
        idp.setClockOffset(Duration.ZERO);
        idp.setAudienceRestriction(null);
        idp.setSpLogoutUrl(spBase + "/slo");
        loggedIn = null;
        loggedOut = false;
    }

    // login by both bindings, logout from both sides

    @Test
    void loginByPostBindingWithSignedRequestHandsTheUserToTheLoginHandler() throws Exception {
        idpData.signRequests = true;
        sp.key = spKeyPem;
        sp.certificate = spCertificatePem();
        idp.setSpCertificate(spCertificate);
        Browser browser = new Browser();
        assertEquals("logged in alice@example.com", browser.go(spBase + "/login?relay=%2Fbrowse%2FX-1"));
        assertEquals("/browse/X-1", loggedIn.getRelayState());
        assertEquals(idp.getEntityId(), loggedIn.getIssuer());
        assertTrue(loggedIn.getSessionIndex().startsWith("_s"));
        assertEquals(List.of("dev", "ops"), loggedIn.getAttributes().asMap().get("groups").asList().stream().map(Object::toString).toList());
    }

    @Test
    void loginByRedirectWithSignedRequestAndEncryptedAssertion() throws Exception {
        idpData.selectedLoginBinding = SAMLWrapper.Binding.REDIRECT;
        idpData.signRequests = true;
        sp.key = spKeyPem;
        sp.certificate = spCertificatePem();
        idp.setSpCertificate(spCertificate);
        idp.setEncryptFor(spCertificate);
        idp.setSigning(SamlIdpServer.Signing.RESPONSE);
        Browser browser = new Browser();
        assertEquals("logged in alice@example.com", browser.go(spBase + "/login?force"));
        // the same request unsigned is refused by the IdP
        idpData.signRequests = false;
        assertTrue(new Browser().go(spBase + "/login").contains("not signed"));
    }

    @Test
    void logoutStartedBySpIsConfirmedByTheIdp() throws Exception {
        for (SamlIdpConfigurationData.LogoutBinding binding : List.of(SamlIdpConfigurationData.LogoutBinding.POST, SamlIdpConfigurationData.LogoutBinding.REDIRECT)) {
            idpData.selectedLogoutBinding = binding;
            Browser browser = new Browser();
            browser.go(spBase + "/login");
            assertEquals("logout confirmed", browser.go(spBase + "/logout"), binding.name());
        }
    }

    @Test
    void logoutStartedByIdpEndsTheSessionAndIsAnswered() throws Exception {
        Browser browser = new Browser();
        browser.go(spBase + "/login");
        assertTrue(browser.go(idp.getBaseUrl() + "/slo/initiate?user=alice").startsWith("<html><body>Logged out"));
        assertTrue(loggedOut);
        // a logout request for a session that is not the user's is refused
        loggedOut = false;
        assertTrue(new Browser().go(idp.getBaseUrl() + "/slo/initiate?user=alice").contains("the session is of null"));
        assertTrue(!loggedOut);
    }

    @Test
    void metadataOfSpAndIdp() throws Exception {
        sp.certificate = spCertificatePem();
        idpData.includeSigningCertificateInMetadata = true;
        idpData.includeLogoutUrlInMetadata = true;
        String metadata = samlWrapper.createMetadata(sp, new SamlRunningIdPConfiguration(idpData, "jira", null), spBase + "/acs", spBase + "/slo");
        assertTrue(metadata.contains("entityID=\"urn:test:sp\"") && metadata.contains("Location=\"" + spBase + "/acs\"")
                && metadata.contains("use=\"signing\"") && metadata.contains("SingleLogoutService"), metadata);
        IdpMetadata idpMetadata = samlWrapper.readIdpMetadata(new Browser().go(idp.getBaseUrl() + "/metadata"));
        assertEquals(idp.getEntityId(), idpMetadata.entityId);
        assertEquals(idp.getBaseUrl() + "/sso", idpMetadata.redirectBindingURL);
        assertEquals(idp.getBaseUrl() + "/slo", idpMetadata.postBindingLogoutURL);
        assertEquals(1, idpMetadata.certificates.size());
    }

    // rules of the response

    @Test
    void unsignedOrWronglySignedResponsesAreRefused() throws Exception {
        idp.setSigning(SamlIdpServer.Signing.NONE);
        assertTrue(new Browser().go(spBase + "/login").contains("Neither the Response nor its assertion is signed"));

        idp.setSigning(SamlIdpServer.Signing.BOTH);
        Browser browser = new Browser();
        browser.tamper = xml -> xml.replace("alice@example.com</saml:NameID>", "admin</saml:NameID>");
        assertTrue(browser.go(spBase + "/login").contains("signature of the Response is invalid"));

        idp.setSigning(SamlIdpServer.Signing.ASSERTION);
        idpData.certificates = List.of(sp.certificate = spCertificatePem());
        assertTrue(new Browser().go(spBase + "/login").contains("signature of the Assertion is invalid"));
        assertEquals(null, loggedIn);
    }

    @Test
    void wrongAudienceIsRefused() throws Exception {
        Browser browser = new Browser();
        browser.tamper = xml -> {
            sp.entityId = "urn:test:other-sp";
            return xml;
        };
        assertTrue(browser.go(spBase + "/login").contains("is for the audience [urn:test:sp], not for urn:test:other-sp"));
    }

    @Test
    void anAudienceRestrictionWithoutThisSpIsRefused() throws Exception {
        idp.setAudienceRestriction("urn:test:other-sp");
        assertTrue(new Browser().go(spBase + "/login").contains("is for the audience [urn:test:other-sp], not for urn:test:sp"));
        assertEquals(null, loggedIn);
    }

    @Test
    void expiredAssertionIsRefusedWithinClockSkewTaken() throws Exception {
        idp.setClockOffset(Duration.ofSeconds(-320));
        assertTrue(new Browser().go(spBase + "/login").contains("expired"));
        idp.setClockOffset(Duration.ofSeconds(-290));
        assertEquals("logged in alice@example.com", new Browser().go(spBase + "/login"));
    }

    @Test
    void replayedResponseIsRefused() throws Exception {
        Browser browser = new Browser();
        browser.stopAtForms = true;
        String form = browser.go(spBase + "/login");
        assertEquals("logged in alice@example.com", browser.submit(form));
        assertTrue(browser.submit(form).contains("was taken before (replay)"));
    }

    @Test
    void unsolicitedResponseIsRefused() throws Exception {
        String url = idp.getBaseUrl() + "/sso/initiate?acs=" + URLEncoder.encode(spBase + "/acs", StandardCharsets.UTF_8) + "&audience=urn:test:sp";
        assertTrue(new Browser().go(url).contains("answers no request (unsolicited)"));
    }

    @Test
    void responseToAnotherRequestIsRefused() throws Exception {
        Browser browser = new Browser();
        browser.stopAtForms = true;
        String firstForm = browser.go(spBase + "/login");
        browser.go(spBase + "/login");
        browser.stopAtForms = false;
        assertTrue(browser.submit(firstForm).matches("(?s).*The Response answers request _\\w+, not _\\w+.*"));
    }

    private static String spCertificatePem() throws Exception {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(spCertificate.getEncoded()) + "\n-----END CERTIFICATE-----";
    }

    /** A browser: keeps cookies, follows redirects and auto-submitted forms, may change the SAMLResponse it posts. */
    static class Browser {
        private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        UnaryOperator<String> tamper = UnaryOperator.identity();
        /** Whether to stop at (and return) a form that posts a SAMLResponse. */
        boolean stopAtForms;

        String go(String url) throws Exception {
            return follow(client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()));
        }

        String submit(String page) throws Exception {
            Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
            assertTrue(action.find(), page);
            Map<String, String> fields = new LinkedHashMap<>();
            Matcher field = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
            while (field.find()) {
                fields.put(field.group(1), field.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
            }
            if (fields.containsKey("SAMLResponse") && fields.get("SAMLResponse").length() > 0) {
                String xml = new String(Base64.getDecoder().decode(fields.get("SAMLResponse")), StandardCharsets.UTF_8);
                fields.put("SAMLResponse", Base64.getEncoder().encodeToString(tamper.apply(xml).getBytes(StandardCharsets.UTF_8)));
            }
            StringBuilder form = new StringBuilder();
            fields.forEach((k, v) -> form.append(form.length() == 0 ? "" : "&").append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
            return follow(client.send(HttpRequest.newBuilder(URI.create(action.group(1).replace("&amp;", "&")))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString()));
        }

        private String follow(HttpResponse<String> response) throws Exception {
            if (response.statusCode() == 302) {
                return go(response.headers().firstValue("Location").orElseThrow());
            }
            if (response.body().contains("document.forms[0].submit()") && !(stopAtForms && response.body().contains("SAMLResponse"))) {
                return submit(response.body());
            }
            return response.body();
        }
    }
}
