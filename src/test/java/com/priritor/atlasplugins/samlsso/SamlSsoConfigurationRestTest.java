/*
 * Drives the SSO admin REST resources on one Jira test host that all tests share, checking status
 * codes, JSON answers, the raw stored settings and the beans behind them. A listener registered
 * once collects configuration-updated events. Before each test the configuration is deleted and
 * that list is emptied, so every test starts without an IdP and counts only its own events. The
 * tests cover reading, replacing, patching and deleting the configuration, the nosso and
 * redirection switches with and without a valid IdP, and the audit entries that changes leave.
 */
package com.priritor.atlasplugins.samlsso;

import static com.priritor.atlasplugins.samlsso.SamlSsoTestHost.MAPPER;
import static com.priritor.atlasplugins.samlsso.SamlSsoTestHost.SAML_CONFIG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationUpdatedEvent;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.jira.JiraPluginConfiguration;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandinAuditService;

/**
 * The configuration REST, the nosso and redirection switches and the audit on the Jira stand-in.
 */
class SamlSsoConfigurationRestTest {

    private static SamlSsoTestHost host;
    /**
     * Copy-on-write because the listener adds from the thread that publishes the event, while the
     * test thread reads and clears the list.
     */
    private static final List<Object> events = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        host = new SamlSsoTestHost();
        // The publisher finds the annotated method on this anonymous object, and only
        // ConfigurationUpdatedEvent instances reach it.
        host.bean(EventPublisher.class).register(new Object() {
            @EventListener
            public void on(ConfigurationUpdatedEvent event) {
                events.add(event);
            }
        });
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @BeforeEach
    void clear() throws Exception {
        // The reset must answer 204; otherwise every test fails here, before its own steps.
        assertEquals(204, host.call("DELETE", "/config", null, null).statusCode());
        events.clear();
    }

    @Test
    void getPutPatchAndDeleteTheConfiguration() throws Exception {
        JsonNode config = host.json("GET", "/config", null);
        // Defaults seen right after a reset: version 15, an entity id built from the host's base
        // URL, and Jira's non-SSO destinations.
        assertEquals(15, config.get("version").asInt());
        assertEquals(host.host.getBaseUrl() + "/plugins/servlet/samlsso", config.get("entityId").asText());
        assertTrue(config.get("nonSsoDestinations").toString().contains("applinks"), "Jira's defaults");
        // With admin false no Authorization header is sent, and an anonymous read of the
        // configuration is refused.
        assertEquals(403, host.call("GET", "/config", null, null, false).statusCode());

        // Three rejected bodies: version 14 instead of 15, no version at all, and an IdP without
        // idpId. The last answers a validation result with valid false and the reason.
        assertEquals(400, host.call("PUT", "/config", SAML_CONFIG.replace("\"version\":15", "\"version\":14"), "application/json").statusCode());
        assertEquals(400, host.call("PUT", "/config", SAML_CONFIG.replace("\"version\":15,", ""), "application/json").statusCode());
        HttpResponse<String> invalid = host.call("PUT", "/config", SAML_CONFIG.replace("\"idpId\":\"https://idp.example.com\",", ""), "application/json");
        assertEquals(400, invalid.statusCode());
        JsonNode result = MAPPER.readTree(invalid.body());
        assertFalse(result.get("valid").asBoolean());
        assertTrue(invalid.body().contains("EntityID/Issuer must be set"), invalid.body());

        assertEquals(204, host.call("PUT", "/config", SAML_CONFIG, "application/json").statusCode());
        config = host.json("GET", "/config", null);
        JsonNode idp = config.get("idpConfigurations").get(0);
        assertEquals("SAML", idp.get("protocolType").asText());
        assertEquals("RelayState", idp.get("relayStateParameterName").asText());
        RunningConfiguration running = host.bean(RunningConfiguration.class);
        assertEquals("Test IdP", running.getRunningIdpConfiguration("https://idp.example.com").getName());
        // The raw settings keep unset fields as null, while the GET above answered RelayState, so
        // defaults are filled in when the configuration is read, not when it is stored.
        String stored = (String) host.bean(PluginSettingsFactory.class).createGlobalSettings().get(RunningConfiguration.SETTINGS_KEY);
        assertTrue(stored.contains("https://idp.example.com") && stored.contains("\"relayStateParameterName\":null")
                && stored.contains("\"loggedInPageTemplate\":null"), "stored without defaults: " + stored);
        // Exactly one event from the single successful PUT; the rejected bodies above published
        // none.
        assertEquals(1, events.size(), "the cluster is told");
        // A new JiraPluginConfiguration created by the Spring factory has only the stored settings
        // to go on, which shows that the PUT was persisted and that defaults reappear on load.
        RunningConfiguration reloaded = host.host.getContext().getAutowireCapableBeanFactory().createBean(JiraPluginConfiguration.class);
        assertEquals("https://idp.example.com", reloaded.getRunningIdPConfigurations().get(0).getIdpId(), "read from the settings");
        assertEquals("RelayState", ((SamlIdpConfigurationData) reloaded.getConfigurationData().idpConfigurations.get(0)).relayStateParameterName);

        // json sends application/json. A plain object is applied as a merge, the answer is the
        // patched configuration, and the shared RunningConfiguration sees the change at once.
        JsonNode patched = host.json("PATCH", "/config", "{\"hideLoginForm\":true}");
        assertTrue(patched.get("hideLoginForm").asBoolean());
        assertTrue(running.hideLoginForm());
        // The same merge patch again changes nothing and is answered 304 Not Modified.
        assertEquals(304, host.call("PATCH", "/config", "{\"hideLoginForm\":true}", "application/merge-patch+json").statusCode());
        HttpResponse<String> jsonPatch = host.call("PATCH", "/config",
                "[{\"op\":\"replace\",\"path\":\"/idpConfigurations/0/name\",\"value\":\"Renamed\"}]", "application/json-patch+json");
        assertEquals(200, jsonPatch.statusCode(), jsonPatch.body());
        assertEquals("Renamed", running.getRunningIdPConfigurations().get(0).getName());
        // "(" is an unclosed regex group, so the patched e-mail rule fails validation and the
        // patch is refused.
        HttpResponse<String> badPatch = host.call("PATCH", "/config",
                "{\"emailDomainsForIdpSelection\":[{\"emailDomain\":\"(\",\"idpId\":1}]}", "application/merge-patch+json");
        assertEquals(400, badPatch.statusCode());

        assertEquals(204, host.call("DELETE", "/config", null, null).statusCode());
        assertEquals(0, host.json("GET", "/config", null).get("idpConfigurations").size());
        // DELETE updates the running configuration in place, so the reference taken before the PUT
        // now lists no IdP.
        assertTrue(running.getRunningIdPConfigurations().isEmpty(), "the same object is updated");
    }

    @Test
    void nossoAndRedirectionSwitches() throws Exception {
        // nosso is off after a reset, and unlike the configuration it can be read anonymously.
        assertFalse(host.json("GET", "/nosso", null).get("status").asBoolean());
        assertEquals(200, host.call("GET", "/nosso", null, null, false).statusCode());
        assertTrue(host.json("PUT", "/nosso/on", null).get("status").asBoolean());
        // Switching on what is already on answers 304.
        assertEquals(304, host.call("PUT", "/nosso/on", null, null).statusCode());
        // With no IdP, switching SSO back on or turning redirection on is refused with 500; an
        // anonymous switch gets 403 first.
        assertEquals(500, host.call("PUT", "/nosso/off", null, null).statusCode(), "no IdP: invalid");
        assertEquals(500, host.call("PUT", "/redirection/on", null, null).statusCode());
        assertEquals(403, host.call("PUT", "/redirection/on", null, null, false).statusCode());
    }

    @Test
    void switchesWithAValidConfiguration() throws Exception {
        assertEquals(204, host.call("PUT", "/config", SAML_CONFIG, "application/json").statusCode());
        // With a valid IdP every switch answers its new status, and redirection appears both in
        // GET /redirection and in the configuration's redirectToSso.
        assertTrue(host.json("PUT", "/redirection/on", null).get("status").asBoolean());
        assertTrue(host.json("GET", "/redirection", null).get("status").asBoolean());
        assertTrue(host.json("GET", "/config", null).get("redirectToSso").asBoolean());
        assertTrue(host.json("PUT", "/nosso/on", null).get("status").asBoolean());
        assertFalse(host.json("PUT", "/nosso/off", null).get("status").asBoolean());
        assertFalse(host.json("PUT", "/redirection/off", null).get("status").asBoolean());
        // The last switch is persisted, so the stored JSON carries redirectToSso false.
        String stored = (String) host.bean(PluginSettingsFactory.class).createGlobalSettings().get(RunningConfiguration.SETTINGS_KEY);
        assertTrue(stored.contains("\"redirectToSso\":false"), stored);
    }

    @Test
    void configurationChangesAreAudited() throws Exception {
        StandinAuditService audit = host.bean(StandinAuditService.class);
        // The audit service keeps events across tests, so only those added after before are
        // checked. The PUT produces the first entry, with the IdP id among its changed values, and
        // the nosso switch produces the second, with a nossoEnabled key.
        int before = audit.getEvents().size();
        assertEquals(204, host.call("PUT", "/config", SAML_CONFIG, "application/json").statusCode());
        host.json("PUT", "/nosso/on", null);
        var events = audit.getEvents().subList(before, audit.getEvents().size());
        assertEquals(2, events.size(), events.toString());
        assertEquals("Config changed", events.get(0).getType().getActionI18nKey());
        assertTrue(events.get(0).getChangedValues().toString().contains("https://idp.example.com"), events.get(0).toString());
        assertNotNull(events.get(1).getChangedValues().stream()
                .filter(value -> value.getI18nKey().contains("nossoEnabled")).findFirst().orElse(null), events.get(1).toString());
    }
}
