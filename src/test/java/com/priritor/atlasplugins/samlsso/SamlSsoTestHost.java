package com.priritor.atlasplugins.samlsso;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import standin.Host;

/**
 * A Jira stand-in host for the SSO tests and calls of its REST resources as admin (basic auth) or anonymously.
 */
final class SamlSsoTestHost {

    static final ObjectMapper MAPPER = new ObjectMapper();
    static final String REST = "/rest/samlsso-admin/1.0";
    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));

    /** A configuration with one valid SAML IdP (id 1). */
    static final String SAML_CONFIG = "{\"version\":15,\"idpConfigurations\":[{\"protocolType\":\"SAML\",\"id\":1,\"weight\":10,"
            + "\"name\":\"Test IdP\",\"idpId\":\"https://idp.example.com\",\"postBindingURL\":\"https://idp.example.com/sso\","
            + "\"findByAttributeName\":\"ATTR_NAME\"}]}";

    final Host host;
    private final HttpClient client = HttpClient.newHttpClient();

    SamlSsoTestHost() throws Exception {
        host = Host.start("jira", 0);
    }

    <T> T bean(Class<T> type) {
        return host.getContext().getBean(type);
    }

    /** Calls {@code REST + path} as admin; body and content type may be null. */
    HttpResponse<String> call(String method, String path, String body, String contentType) throws Exception {
        return call(method, path, body, contentType, true);
    }

    HttpResponse<String> call(String method, String path, String body, String contentType, boolean admin) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + REST + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Accept", "application/json");
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        if (admin) {
            request.header("Authorization", ADMIN);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Calls as admin with a JSON body and returns the JSON answer. */
    JsonNode json(String method, String path, String body) throws Exception {
        HttpResponse<String> response = call(method, path, body, body == null ? null : "application/json");
        if (response.statusCode() >= 300) {
            throw new AssertionError(method + " " + path + ": " + response.statusCode() + " " + response.body());
        }
        return MAPPER.readTree(response.body());
    }

    void stop() {
        host.stop();
    }
}
