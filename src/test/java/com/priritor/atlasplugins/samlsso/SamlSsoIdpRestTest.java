/*
 * Exercises the IdP-related admin REST resources on one Jira test host, which is loaded once with
 * CONFIG: two SAML IdPs plus e-mail and header selection rules. The tests cover new-IdP skeletons
 * built from the current configuration, OIDC discovery read from a local HTTP server, JIT
 * connector creation, and IdP selection by e-mail domain, header and weight, both through REST and
 * through the selector beans. They also cover login-page buttons, empty request bodies, the
 * analytics preview and the regex testers. Several resources are also called anonymously to show
 * which of them answer without an admin.
 */
package com.priritor.atlasplugins.samlsso;

import static com.priritor.atlasplugins.samlsso.SamlSsoTestHost.MAPPER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.idpselection.DefaultIdpSelector;
import com.priritor.atlasplugins.samlsso.idpselection.IdpByRequestHeaderSelector;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * New IdPs, OIDC metadata, the JIT connector, the IdP selection, the analytics data, the regex testers and the
 * analytics preview on the Jira stand-in.
 */
class SamlSsoIdpRestTest {

    /** IdP 1: SAML, Entra ID, a login button; IdP 2: SAML, lowest weight. E-mail and header rules for both. */
    private static final String CONFIG = "{\"version\":15,\"idpSelectionMethod\":\"EMAIL\",\"idpConfigurations\":["
            + "{\"protocolType\":\"SAML\",\"id\":1,\"weight\":10,\"name\":\"Entra\",\"idpType\":\"AZURE\",\"idpId\":\"https://idp1.example.com\","
            + "\"postBindingURL\":\"https://idp1.example.com/sso\",\"shouldDisplayIdpButtonOnLoginPage\":true,\"idpButtonText\":\"Company login\","
            + "\"attributeTransformations\":[{\"source\":{\"type\":\"SINGLE\",\"key\":\"http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress\"},"
            + "\"target\":{\"type\":\"SYSTEM\",\"name\":\"ATTR_EMAIL\"}}]},"
            + "{\"protocolType\":\"SAML\",\"id\":2,\"weight\":5,\"name\":\"Second\",\"idpId\":\"https://idp2.example.com\","
            + "\"postBindingURL\":\"https://idp2.example.com/sso\"}],"
            + "\"emailDomainsForIdpSelection\":[{\"emailDomain\":\"example\\\\.com\",\"idpId\":1},{\"emailDomain\":\".*\\\\.org\",\"idpId\":2}],"
            + "\"requestHeadersForIdpSelection\":[{\"name\":\"X-Idp\",\"value\":\"tw.\",\"idpId\":2}]}";

    private static SamlSsoTestHost host;

    @BeforeAll
    static void start() throws Exception {
        host = new SamlSsoTestHost();
        // Every test relies on this configuration; if the PUT is refused, all tests are skipped as
        // failed.
        assertEquals(204, host.call("PUT", "/config", CONFIG, "application/json").statusCode());
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void newIdpSkeletonsPerProtocolAndType() throws Exception {
        JsonNode current = host.json("GET", "/config", null);
        // ObjectNode.put changes this node and returns it, so each later skeleton request reuses
        // the same body with only protocolType and idpType replaced.
        ObjectNode body = MAPPER.createObjectNode().set("currentConfigurationData", current);
        JsonNode saml = host.json("POST", "/newidp", body.put("protocolType", "SAML").put("idpType", "AZURE").toString());
        // With IdPs 1 and 2 at weights 10 and 5 present, the new SAML skeleton gets id 3, weight
        // 20, a POST binding placeholder ending in its id, and the preset name for AZURE.
        assertEquals(3, saml.get("id").asInt());
        assertEquals(20, saml.get("weight").asInt());
        assertEquals("Microsoft Entra ID", saml.get("name").asText());
        assertEquals("https://setPOSTBindingURLhere3", saml.get("postBindingURL").asText());
        assertEquals("RelayState", saml.get("relayStateParameterName").asText());
        JsonNode oidc = host.json("POST", "/newidp", body.put("protocolType", "OIDC").put("idpType", "KEYCLOAK").toString());
        assertEquals("OIDC", oidc.get("protocolType").asText());
        assertTrue(oidc.get("scopes").toString().contains("openid"));
        // With idpType removed, the OAuth skeleton falls back to type OTHER and a generic name;
        // OAU2 is the protocol value the resource accepts.
        body.remove("idpType");
        JsonNode oauth = host.json("POST", "/newidp", body.put("protocolType", "OAU2").toString());
        assertEquals("OTHER", oauth.get("idpType").asText());
        assertEquals("OAuth 2 IdP", oauth.get("name").asText());
        assertTrue(oauth.get("attributeTransformations").toString().contains("ATTR_EMAIL"), "OAuth defaults");
        // A null current configuration leaves nothing to build on and is answered 400.
        assertEquals(400, host.call("POST", "/newidp", "{\"currentConfigurationData\":null}", "application/json").statusCode());
    }

    @Test
    void readsOidcMetadataFromTheDiscoveryDocument() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress for the
        // discovery URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/.well-known/openid-configuration", exchange -> {
            // A minimal discovery document. The answer below returns userinfo_endpoint as an
            // array, read with get(0), while jwks_uri stays a plain string.
            byte[] answer = ("{\"issuer\":\"http://localhost\",\"authorization_endpoint\":\"http://localhost/auth\","
                    + "\"userinfo_endpoint\":\"http://localhost/userinfo\",\"jwks_uri\":\"http://localhost/jwks\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/.well-known/openid-configuration";
            JsonNode metadata = host.json("POST", "/readOidcMetadata", "{\"wellKnownUrl\":\"" + url + "\"}");
            assertEquals("http://localhost/jwks", metadata.get("jwks_uri").asText());
            assertEquals("http://localhost/userinfo", metadata.get("userinfo_endpoint").get(0).asText());
            // The altered path matches no context, so the local server answers 404 and the
            // resource reports 400.
            assertEquals(400, host.call("POST", "/readOidcMetadata", "{\"wellKnownUrl\":\"" + url.replace("openid", "other") + "\"}", "application/json").statusCode());
        } finally {
            // stop(0) closes at once without waiting for exchanges, which is fine because every
            // call has already returned.
            server.stop(0);
        }
    }

    @Test
    void createsAJitConnectorForAnIdp() throws Exception {
        JsonNode result = host.json("POST", "/managejit", "{\"idpType\":\"AZURE\",\"idpName\":\"Entra\",\"protocolType\":\"SAML\"}");
        String uniqueId = result.get("uniqueId").asText();
        // The connector list starts with a None entry, followed by the new connector, labelled
        // with the IdP name and type and carrying the returned uniqueId.
        assertEquals("None", result.get("newConnectors").get(0).get("value").asText());
        assertTrue(result.get("newConnectors").toString().contains("Jit for Entra (AZURE)"), result.toString());
        assertTrue(result.get("newConnectors").toString().contains(uniqueId));
        // ADFS has no JIT preset, so the request is refused.
        assertEquals(400, host.call("POST", "/managejit", "{\"idpType\":\"ADFS\",\"idpName\":\"x\",\"protocolType\":\"SAML\"}",
                "application/json").statusCode(), "no preset");
    }

    @Test
    void selectsIdpsByEmailHeaderAndWeight() throws Exception {
        // E-mail domains are regexes from CONFIG: example.com matches example\.com and gives IdP
        // 1, club.org matches .*\.org and gives 2, and other.net matches neither and gives 0. The
        // first lookup is anonymous.
        assertEquals(1, MAPPER.readTree(host.call("GET", "/idpByEmail/jane@example.com", null, null, false).body()).get("idpId").asInt());
        assertEquals(2, host.json("GET", "/idpByEmail/joe@club.org", null).get("idpId").asInt());
        assertEquals(0, host.json("GET", "/idpByEmail/joe@other.net", null).get("idpId").asInt());

        // The testers use the rules sent in the request, not the stored ones: exa.* matches
        // example.com and gives 7. Header names match regardless of case (x-TEST against X-Test),
        // and a.c matches abc, giving 3.
        assertEquals(7, host.json("PUT", "/testidpselection/email",
                "{\"testValue\":\"example.com\",\"lines\":[{\"emailDomain\":\"exa.*\",\"idpId\":7}]}").get("idpId").asInt());
        assertEquals(3, host.json("PUT", "/testidpselection/header",
                "{\"name\":\"X-Test\",\"value\":\"abc\",\"lines\":[{\"name\":\"x-TEST\",\"value\":\"a.c\",\"idpId\":3}]}").get("idpId").asInt());
        // Anonymous calls to the testers are refused.
        assertEquals(403, host.call("PUT", "/testidpselection/email", "{}", "application/json", false).statusCode());

        // The selector wants a tracker to record into, and a dummy keeps this call out of the
        // stored trackers.
        AuthenticationTracker tracker = AuthenticationTracker.createDummy();
        IdpByRequestHeaderSelector headers = host.bean(IdpByRequestHeaderSelector.class);
        // CONFIG's rule is X-Idp with the value regex tw.: two matches and gives IdP 2, while one
        // does not and gives 0. The lower-case key still matches, so header names are compared
        // regardless of case.
        assertEquals(2, headers.selectIdPbyRequestHeaderMap(Map.of("x-idp", "two"), tracker));
        assertEquals(0, headers.selectIdPbyRequestHeaderMap(Map.of("x-idp", "one"), tracker));
        // IdP 2 has weight 5 against IdP 1's 10, so the lowest weight picks the default.
        assertEquals(2, host.bean(DefaultIdpSelector.class).getDefaultIdPId(), "lowest weight");
    }

    @Test
    void idpButtonsForTheLoginPage() throws Exception {
        // An anonymous call that is still answered. Only IdP 1 has
        // shouldDisplayIdpButtonOnLoginPage, so Second gets no button, and the encoded
        // os_destination is passed on as redirectTo.
        JsonNode body = MAPPER.readTree(host.call("POST", "/idpSelectionButtons",
                "{\"currentUrlPath\":\"/login.jsp\",\"currentUrlParameters\":\"?os_destination=%2Fbrowse%2FX-1\"}", "application/json", false).body());
        String buttons = body.get("idpButtonsPageTemplate").asText();
        assertTrue(buttons.contains(">Company login<") && !buttons.contains("Second"), buttons);
        assertTrue(buttons.contains(host.host.getBaseUrl() + "/plugins/servlet/samlsso?idp=1&redirectTo=%2Fbrowse%2FX-1"), buttons);
        assertFalse(body.get("hideLoginForm").asBoolean());
        JsonNode portal = MAPPER.readTree(host.call("POST", "/idpSelectionButtons",
                "{\"currentUrlPath\":\"/servicedesk/customer/user/login\",\"currentUrlParameters\":\"?destination=portal/1\"}", "application/json", false).body());
        // On the customer portal login page, destination=portal/1 becomes the full path
        // /servicedesk/customer/portal/1, encoded in redirectTo.
        assertTrue(portal.get("idpButtonsPageTemplate").asText().contains("redirectTo=%2Fservicedesk%2Fcustomer%2Fportal%2F1"), portal.toString());
    }

    @Test
    void emptyBodiesAreReadAsNoBody() throws Exception {
        // json and call send an empty string with a content type here, not null. These two
        // resources refuse it with a fixed message, while the buttons resource still answers its
        // page.
        for (String path : List.of("/readOidcMetadata", "/managejit")) {
            var response = host.call("POST", path, "", "application/json");
            assertEquals(400, response.statusCode(), path);
            assertTrue(response.body().contains("No body in request to backend"), response.body());
        }
        assertTrue(host.json("POST", "/idpSelectionButtons", "").get("idpButtonsPageTemplate").asText().contains("Company login"));
    }

    @Test
    void analyticsPreviewWithTheDataOfTheConfiguration() throws Exception {
        // consentLevel 1 gives a preview built from the configuration: two IdPs, one login button,
        // the EMAIL selection method and the default buttons template.
        JsonNode payload = host.json("GET", "/analytics/preview?consentLevel=1", null);
        assertEquals("samlsso", payload.get("pluginFamily").asText());
        assertEquals("samlsso", payload.get("plugin").get("family").asText());
        assertEquals("jira", payload.get("host").get("name").asText());
        JsonNode data = payload.get("config");
        assertEquals(2, data.get("idps-len").asInt());
        assertEquals(1, data.get("howManyIdpButtonsOnLoginPage").asInt());
        assertEquals("EMAIL", data.get("idpSelectionMethod").asText());
        assertFalse(data.get("nonDefaultIdpButtonsPageTemplate").asBoolean());
        JsonNode entra = data.get("idps").get(0);
        assertEquals("AZURE", entra.get("idptype").asText());
        assertEquals("SAML", entra.get("protocolType").asText());
        // Mapping entries are keyed attrMapping-<target type>-<target name> and carry the IdP
        // type, here AZURE for the e-mail claim of IdP 1.
        assertEquals("AZURE", entra.get("attrMapping-SYSTEM-ATTR_EMAIL").asText(), entra.toString());
        assertTrue(data.toString().contains("\"userSync"), data.toString());
        // A negative consent level yields no payload and answers 204.
        assertEquals(204, host.call("GET", "/analytics/preview?consentLevel=-1", null, null).statusCode());
    }

    @Test
    void regexTesters() throws Exception {
        // The input still carries ?x=1 after /secure/Dashboard.jspa, so a match does not have to
        // cover the whole input.
        assertTrue(host.json("PUT", "/regexmatch/checkmatch/redirection",
                "{\"input\":\"/secure/Dashboard.jspa?x=1\",\"inputList\":[\"/foo\",\"/secure/Dashboard\\\\.jspa\"]}").get("matched").asBoolean());
        // x does not match abc but a.c does, so the second entry's id 4 is returned.
        assertEquals(4, host.json("PUT", "/regexnameid/checknameid/idpselection",
                "{\"input\":\"abc\",\"nameId\":[{\"name\":\"x\",\"id\":3},{\"name\":\"a.c\",\"id\":4}]}").get("id").asInt());
        // x-a matches X-A regardless of case and v. matches v1, so the answer is 5.
        assertEquals(5, host.json("PUT", "/regexnamevalueid/checknamevalueid/idpselection",
                "{\"name\":\"X-A\",\"value\":\"v1\",\"lines\":[{\"name\":\"x-a\",\"value\":\"v.\",\"id\":5}]}").get("id").asInt());
        assertTrue(host.json("PUT", "/regexreplacement/checkreplacement/mapping",
                "{\"input\":\"jane@example.com\",\"regexAndReplacements\":[{\"regex\":\"@.*\",\"replacement\":\"\"}]}").toString().contains("jane"));
        assertEquals(403, host.call("PUT", "/regexmatch/checkmatch/redirection", "{}", "application/json", false).statusCode());
    }
}
