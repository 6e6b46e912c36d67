package com.priritor.atlasplugins.samlsso.oidcandoauth;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.OAuth2Config;
import no.nav.security.mock.oauth2.http.OAuth2HttpResponseKt;
import no.nav.security.mock.oauth2.http.Route;
import no.nav.security.mock.oauth2.token.DefaultOAuth2TokenCallback;
import no.nav.security.mock.oauth2.token.KeyProvider;
import no.nav.security.mock.oauth2.token.OAuth2TokenProvider;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.StandinPluginLicenseManager;
import standin.StandinUsers;
import standin.servers.SamlIdpServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * OIDC and OAuth 2 logins and the additional authentication on the Jira stand-in host against mock-oauth2-server
 * (issuer {@code default}), with a browser that keeps cookies, follows redirects and submits form_post pages.
 */
class OidcAndOAuthLoginTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
    private static final String REST = "/rest/samlsso-admin/1.0";
    private static Host host;
    private static MockOAuth2Server oauth;
    private static String base;
    private static String jitConnector;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start("jira", 0);
        base = host.getBaseUrl();
        oauth = new MockOAuth2Server();
        oauth.start();
        license();
        jitConnector = MAPPER.readTree(admin("POST", "/managejit", "{\"idpType\":\"OTHER\",\"idpName\":\"Mock\",\"protocolType\":\"OIDC\"}")
                .body()).get("uniqueId").asText();
    }

    @AfterAll
    static void stop() {
        oauth.shutdown();
        host.stop();
    }

    @BeforeEach
    void reset() throws Exception {
        license();
        host.getContext().getBean(StandinUsers.class).removeUser("alice");
        configure(oidcIdp());
    }

    @Test
    void oidcLoginCreatesTheUserAndLandsOnTheOriginalUrl() throws Exception {
        nextUser("alice-sub");
        Browser browser = new Browser();
        browser.go(base + "/plugins/servlet/samlsso?redirectTo=%2Fbrowse%2FX-1");
        assertEquals(base + "/browse/X-1", browser.url);
        assertTrue(browser.visited.contains(base + "/plugins/servlet/samlsso/oidc"), browser.visited::toString);
        assertTrue(browser.whoAmI().contains("alice"), browser.whoAmI());
        StandinUsers.User alice = host.getContext().getBean(StandinUsers.class).getUser("alice");
        assertEquals("Alice A", alice.fullName());
        assertEquals("alice@example.com", alice.email());
        AuthenticationTracker tracker = loggedIn();
        assertEquals("/browse/X-1", tracker.getOriginalUrl());
        assertNotNull(tracker.getNonce());
        assertTrue(tracker.isCreatedUser());
        String authorize = browser.visited.stream().filter(url -> url.startsWith(oauth.authorizationEndpointUrl("default").toString()))
                .findFirst().orElseThrow();
        assertTrue(authorize.contains("code_challenge_method=S256") && authorize.contains("nonce=") && authorize.contains("response_mode=form_post"), authorize);
        assertTrue(requestsTo("/default/userinfo"), "userinfo fetched");

        // a second login finds the user by its subject
        nextUser("alice-sub");
        Browser again = new Browser();
        again.go(base + "/plugins/servlet/samlsso");
        assertTrue(again.whoAmI().contains("alice"));
        assertFalse(loggedIn().isCreatedUser());
        // single logout through the end session endpoint
        again.go(base + "/secure/Logout!default.jspa");
        assertTrue(again.visited.stream().anyMatch(url -> url.startsWith(oauth.endSessionEndpointUrl("default") + "?")), again.visited::toString);
        assertTrue(again.url.startsWith(base + "/plugins/servlet/samlsso/logout/loggedout?t="), again.url);
        assertFalse(again.whoAmI().contains("alice"));
    }

    @Test
    void oidcLoginWithAnEcSignedIdTokenAlsoWhereTheKeySetHoldsAKeyWithoutId() throws Exception {
        MockOAuth2Server[] ec = new MockOAuth2Server[1];
        Route keySetWithKeyWithoutId = new Route.Builder().get(new String[] {"/default/jwks-with-keyless"}, request -> {
            Map<String, Object> key = ec[0].getConfig().getTokenProvider().publicJwkSet("default").getKeys().get(0).toJSONObject();
            Map<String, Object> keyWithoutId = new java.util.HashMap<>(key);
            keyWithoutId.remove("kid");
            return OAuth2HttpResponseKt.json(Map.of("keys", List.of(keyWithoutId, key)));
        }).build();
        ec[0] = new MockOAuth2Server(new OAuth2Config(false, null, null, false, new OAuth2TokenProvider(new KeyProvider(List.of(), "ES256"))),
                keySetWithKeyWithoutId);
        ec[0].start();
        try {
            ObjectNode idp = oidcIdp(ec[0]);
            for (String keySet : List.of(ec[0].jwksUrl("default").toString(), ec[0].url("/default/jwks-with-keyless").toString())) {
                configure(idp.put("urlForJwtKeyStore", keySet));
                ec[0].enqueueCallback(new DefaultOAuth2TokenCallback("default", "alice-sub", "JWT", null,
                        Map.of("preferred_username", "alice", "name", "Alice A", "email", "alice@example.com")));
                Browser browser = new Browser();
                browser.go(base + "/plugins/servlet/samlsso?redirectTo=%2Fbrowse%2FX-1");
                assertEquals(base + "/browse/X-1", browser.url, keySet);
                assertTrue(browser.whoAmI().contains("alice"), keySet);
            }
        } finally {
            ec[0].shutdown();
        }
    }

    @Test
    void oauth2LoginThroughTheUserInfoEndpoint() throws Exception {
        ObjectNode idp = MAPPER.createObjectNode().put("protocolType", "OAU2").put("id", 2).put("weight", 10).put("name", "OAuth")
                .put("clientId", "oauth-client").put("clientSecret", "secret").put("authEndpoint", oauth.authorizationEndpointUrl("default").toString())
                .put("tokenEndpoint", oauth.tokenEndpointUrl("default").toString()).put("usePkce", true)
                .put("userUpdateMethod", "CONNECTOR").put("userSyncConnectorUID", jitConnector);
        idp.putArray("userInfoEndpoints").add(oauth.userInfoUrl("default").toString());
        // mock-oauth2-server answers authorization requests with the openid scope only
        idp.putArray("scopes").add("openid").add("profile");
        configure(idp);
        nextUser("alice-sub");
        Browser browser = new Browser();
        browser.go(base + "/plugins/servlet/samlsso?redirectTo=%2Fbrowse%2FX-2");
        assertEquals(base + "/browse/X-2", browser.url);
        assertTrue(browser.visited.stream().anyMatch(url -> url.startsWith(base + "/plugins/servlet/samlsso/oauth2?code=")), browser.visited::toString);
        assertTrue(browser.whoAmI().contains("alice"), browser.whoAmI());
        assertTrue(requestsTo("/default/userinfo"), "userinfo fetched");
    }

    @Test
    void additionalAuthenticationThroughTheIdpIsReportedAndAcknowledged() throws Exception {
        nextUser("alice-sub");
        Browser browser = new Browser();
        browser.go(base + "/plugins/servlet/samlsso");
        assertTrue(browser.whoAmI().contains("alice"));
        JsonNode enabled = MAPPER.readTree(browser.send("GET", base + REST + "/additionalauth/enabled", null));
        assertTrue(enabled.get("enabled").asBoolean(), enabled::toString);
        JsonNode data = MAPPER.readTree(browser.send("POST", base + REST + "/additionalauth/new", "{\"confirmationMessage\":\"Delete project X\"}"));
        String id = data.get("statusId").asText();
        assertFalse(MAPPER.readTree(browser.send("GET", base + REST + "/additionalauth/status/" + id, null)).get("success").asBoolean());

        String login = browser.go(URI.create(base).resolve(data.get("authenticationUrl").asText()).toString());
        assertTrue(browser.url.contains("prompt=login") && login.contains("name=\"username\""), login);
        String page = browser.send("POST", browser.url, "username=alice-sub&claims=" + URLEncoder.encode(
                "{\"preferred_username\":\"alice\",\"aud\":[\"jira-client\"]}", StandardCharsets.UTF_8));
        assertTrue(page.contains("Delete project X"), page);
        JsonNode status = MAPPER.readTree(browser.send("GET", base + REST + "/additionalauth/status/" + id, null));
        assertTrue(status.get("success").asBoolean(), status::toString);
        assertFalse(status.get("confirmed").asBoolean());
        Matcher ack = Pattern.compile("additionalauth/ack/([^']+)'").matcher(page);
        assertTrue(ack.find(), page);
        browser.send("PUT", base + REST + "/additionalauth/ack/" + ack.group(1), null);
        assertEquals(200, browser.status);
        assertTrue(MAPPER.readTree(browser.send("GET", base + REST + "/additionalauth/status/" + id, null)).get("confirmed").asBoolean());
        browser.send("PUT", base + REST + "/additionalauth/ack/" + ack.group(1), null);
        assertEquals(404, browser.status, "a token is used once");

        // another user at the IdP does not confirm the session's user
        id = MAPPER.readTree(browser.send("POST", base + REST + "/additionalauth/new", "{\"confirmationMessage\":\"x\"}")).get("statusId").asText();
        browser.go(base + "/plugins/servlet/samlsso?additional&tracker=" + id);
        browser.send("POST", browser.url, "username=bob-sub");
        status = MAPPER.readTree(browser.send("GET", base + REST + "/additionalauth/status/" + id, null));
        assertFalse(status.get("success").asBoolean(), status::toString);
        assertTrue(status.get("statusMessage").asText().contains("does not match"), status::toString);
    }

    @Test
    void additionalAuthenticationThroughASamlIdp() throws Exception {
        SamlIdpServer saml = new SamlIdpServer(MAPPER.readTree("{\"users\": [{\"name\": \"alice\", \"nameId\": \"alice\","
                + " \"attributes\": {}, \"groups\": []}]}"), 0);
        try {
            host.getContext().getBean(StandinUsers.class).addUser("alice", "secret", "dev");
            ObjectNode idp = MAPPER.createObjectNode().put("protocolType", "SAML").put("id", 3).put("weight", 10).put("name", "SAML")
                    .put("idpId", saml.getEntityId()).put("postBindingURL", saml.getBaseUrl() + "/sso").put("enableAdditionalAuthentication", true);
            idp.putArray("certificates").add(saml.getCertificatePem());
            configure(idp);
            Browser browser = new Browser();
            browser.go(base + "/plugins/servlet/samlsso");
            assertTrue(browser.whoAmI().contains("alice"), browser.whoAmI());
            JsonNode data = MAPPER.readTree(browser.send("POST", base + REST + "/additionalauth/new", "{\"confirmationMessage\":\"Sign\"}"));
            String page = browser.go(URI.create(base).resolve(data.get("authenticationUrl").asText()).toString());
            assertTrue(page.contains("additionalauth/ack/"), page);
            JsonNode status = MAPPER.readTree(browser.send("GET", base + REST + "/additionalauth/status/" + data.get("statusId").asText(), null));
            assertTrue(status.get("success").asBoolean(), status::toString);
            // the AuthnRequest asks for ForceAuthn only if the IdP says so
            for (boolean force : List.of(false, true)) {
                configure(idp.put("forceAuthenticationForAdditionalAuthentication", force));
                data = MAPPER.readTree(browser.send("POST", base + REST + "/additionalauth/new", "{\"confirmationMessage\":\"Sign\"}"));
                browser.stopAtCallback = true;
                page = browser.go(URI.create(base).resolve(data.get("authenticationUrl").asText()).toString());
                browser.stopAtCallback = false;
                String request = new String(Base64.getDecoder().decode(browser.fields(page).get("SAMLRequest")), StandardCharsets.UTF_8);
                assertEquals(force, request.contains("ForceAuthn=\"true\""), request);
                assertTrue(browser.submit(page).contains("additionalauth/ack/"));
            }
        } finally {
            saml.stop();
        }
    }

    // rules: what the IdP sends back is checked

    @Test
    void aForgedStateOrAnAnswerByTheWrongMethodIsRefused() throws Exception {
        Browser browser = new Browser();
        String page = browser.send("POST", base + "/plugins/servlet/samlsso/oidc", "state=forged&code=x");
        assertTrue(browser.status >= 400, page);
        assertFalse(browser.whoAmI().contains("alice"));

        nextUser("alice-sub");
        browser.stopAtCallback = true;
        page = browser.go(base + "/plugins/servlet/samlsso");
        Map<String, String> fields = browser.fields(page);
        // the form_post answer sent by GET instead
        browser.go(base + "/plugins/servlet/samlsso/oidc?code=" + fields.get("code") + "&state=" + fields.get("state"));
        assertTrue(browser.status >= 400);
        assertFalse(browser.whoAmI().contains("alice"));
    }

    @Test
    void aWrongNonceOrABadSignatureIsRefused() throws Exception {
        nextUser("alice-sub");
        Browser browser = new Browser();
        browser.stopAtCallback = true;
        String page = browser.go(base + "/plugins/servlet/samlsso");
        AuthenticationTracker tracker = trackers().get(browser.fields(page).get("state"), false);
        tracker.setNonce("another-nonce");
        browser.stopAtCallback = false;
        browser.submit(page);
        assertTrue(browser.status >= 400);
        assertFalse(browser.whoAmI().contains("alice"));
        assertTrue(tracker.getStatus() == SAMLAuthenticationTracker.Status.ERROR, tracker.getStatus()::name);

        // the JWKS of another issuer: the ID token's signature cannot be checked
        ObjectNode idp = oidcIdp().put("urlForJwtKeyStore", oauth.jwksUrl("other").toString());
        configure(idp);
        nextUser("alice-sub");
        Browser second = new Browser();
        second.go(base + "/plugins/servlet/samlsso");
        assertTrue(second.status >= 400);
        assertFalse(second.whoAmI().contains("alice"));
    }

    // helpers

    private static ObjectNode oidcIdp() throws Exception {
        return oidcIdp(oauth);
    }

    /** The OIDC IdP as /readOidcMetadata reads it from the discovery document. */
    private static ObjectNode oidcIdp(MockOAuth2Server server) throws Exception {
        HttpResponse<String> read = admin("POST", "/readOidcMetadata", "{\"wellKnownUrl\":\"" + server.wellKnownUrl("default") + "\"}");
        assertEquals(200, read.statusCode(), read.body());
        JsonNode metadata = MAPPER.readTree(read.body());
        ObjectNode idp = MAPPER.createObjectNode().put("protocolType", "OIDC").put("id", 1).put("weight", 10).put("name", "Mock")
                .put("clientId", "jira-client").put("clientSecret", "secret").put("wellKnownUrl", server.wellKnownUrl("default").toString())
                .put("issuer", metadata.get("issuer").asText()).put("authEndpoint", metadata.get("authorization_endpoint").asText())
                .put("tokenEndpoint", metadata.get("token_endpoint").asText()).put("urlForJwtKeyStore", metadata.get("jwks_uri").asText())
                .put("endSessionEndpoint", metadata.get("end_session_endpoint").asText()).put("doSingleLogout", true).put("responseMode", "form_post")
                .put("usePkce", true).put("fetchUserInfo", true).put("enableAdditionalAuthentication", true)
                .put("userUpdateMethod", "CONNECTOR").put("userSyncConnectorUID", jitConnector);
        idp.set("userInfoEndpoints", metadata.get("userinfo_endpoint"));
        idp.set("supportedSigningAlgorithms", metadata.get("id_token_signing_alg_values_supported"));
        idp.putArray("scopes").add("openid").add("profile").add("email");
        return idp;
    }

    /** The next token the IdP issues is for this subject (and claims, in pairs, over the defaults). */
    private static void nextUser(String subject, String... claims) {
        Map<String, Object> all = new java.util.HashMap<>(Map.of("preferred_username", "alice", "name", "Alice A", "email", "alice@example.com"));
        for (int i = 0; i < claims.length; i += 2) {
            all.put(claims[i], claims[i + 1]);
        }
        oauth.enqueueCallback(new DefaultOAuth2TokenCallback("default", subject, "JWT", null, all));
    }

    private static boolean requestsTo(String path) throws Exception {
        boolean found = false;
        try {
            while (true) {
                RecordedRequest request = oauth.takeRequest(50, TimeUnit.MILLISECONDS);
                found |= request.getPath().startsWith(path);
            }
        } catch (RuntimeException none) {
            return found;
        }
    }

    private static void configure(ObjectNode idp) throws Exception {
        ObjectNode config = MAPPER.createObjectNode().put("version", 15).put("redirectToSso", true).put("nossoEnabled", true)
                .put("overrideLoggedOutUrlMethod", "LOGGED_OUT_PAGE");
        config.putArray("idpConfigurations").add(idp);
        HttpResponse<String> response = admin("PUT", "/config", config.toString());
        assertEquals(204, response.statusCode(), response.body());
        requestsTo("/");
    }

    private static HttpResponse<String> admin(String method, String path, String json) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + REST + path)).header("Authorization", ADMIN)
                .header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(json)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static AuthenticationTracker loggedIn() {
        return trackers().find(0, 0, 0, 0, List.of(SAMLAuthenticationTracker.Status.LOGGED_IN), null,
                SAMLAuthenticationTrackerRepository.OrderBy.CREATED, 0, 1, true, "").get(0);
    }

    private static AuthenticationTrackerRepository trackers() {
        return host.getContext().getBean(AuthenticationTrackerRepository.class);
    }

    private static void license() {
        PluginLicense license = (PluginLicense) java.lang.reflect.Proxy.newProxyInstance(OidcAndOAuthLoginTest.class.getClassLoader(),
                new Class<?>[] {PluginLicense.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "isValid" -> true;
                    case "getSupportEntitlementNumber" -> Option.none();
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        host.getContext().getBean(StandinPluginLicenseManager.class).setLicense(license);
    }

    /** A browser: cookies, redirects and the IdP's auto-submitted form_post page (unless {@link #stopAtCallback}). */
    static class Browser {
        private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        final List<String> visited = new ArrayList<>();
        boolean stopAtCallback;
        String url;
        int status;

        String go(String target) throws Exception {
            return handle(client.send(HttpRequest.newBuilder(URI.create(target)).build(), HttpResponse.BodyHandlers.ofString()));
        }

        String send(String method, String target, String body) throws Exception {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(target)).method(method,
                    body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            if (body != null) {
                request.header("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            }
            return handle(client.send(request.build(), HttpResponse.BodyHandlers.ofString()));
        }

        Map<String, String> fields(String page) {
            Map<String, String> fields = new java.util.LinkedHashMap<>();
            Matcher field = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
            while (field.find()) {
                fields.put(field.group(1), field.group(2).replace("&amp;", "&"));
            }
            return fields;
        }

        String submit(String page) throws Exception {
            Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
            assertTrue(action.find(), page);
            StringBuilder form = new StringBuilder();
            fields(page).forEach((k, v) -> form.append(form.length() == 0 ? "" : "&").append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
            return send("POST", action.group(1).replace("&amp;", "&"), form.toString());
        }

        String whoAmI() throws Exception {
            return client.send(HttpRequest.newBuilder(URI.create(base + REST + "/config")).build(), HttpResponse.BodyHandlers.ofString()).body();
        }

        private String handle(HttpResponse<String> response) throws Exception {
            url = response.uri().toString();
            visited.add(url);
            status = response.statusCode();
            if (status == 302) {
                return go(response.uri().resolve(response.headers().firstValue("Location").orElseThrow()).toString());
            }
            if ((response.body().contains("document.callback.submit()") || response.body().contains("document.forms[0].submit()")) && !stopAtCallback) {
                return submit(response.body());
            }
            return response.body();
        }
    }
}
