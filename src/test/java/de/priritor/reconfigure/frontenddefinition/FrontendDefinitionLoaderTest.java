/*
 * Checks FrontendDefinitionLoader.loadFrontendDefinition, which reads a JSON definition by name
 * through a string loader and expands the include markers inside it. Fragments come from other
 * files, dynamic fragments from the identifier function, and #name# placeholders from the map.
 * Failures such as a missing file or a fragment that includes itself appear as content entries in
 * the output rather than as exceptions. Two markers on one line must both be replaced.
 */
package de.priritor.reconfigure.frontenddefinition;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.commons.util.JSONUtil;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FrontendDefinitionLoaderTest {

    @Test
    void includesFragmentsStringsFunctionsAndDynamicFragmentsAndReportsWhatFails() {
        // The identifier function knows only "extra", and the placeholder in its text is filled
        // from the map as well.
        String definition = FrontendDefinitionLoader.loadFrontendDefinition("frontendtest/base.json", StringLoader.create(),
                identifier -> "extra".equals(identifier) ? "{ \"dynamic\": \"#connectorclass#\" }" : null,
                Map.of("connectorclass", "TestConnector"));

        JsonNode fields = JSONUtil.asJsonNode(definition).get("fields");
        assertEquals("TestConnector", JSONUtil.asJsonNode(definition).get("title").asText());
        assertEquals("TestConnector-part", fields.get(0).get("name").asText());
        // a fragment including itself is reported, not expanded again
        assertEquals("Already seen filename frontendtest/part.json", fields.get(0).get("again").get(0).get("content").asText());
        assertEquals("TestConnector", fields.get(1).get("dynamic").asText());
        // Expected are escaped quotes kept and a trailing newline.
        assertEquals("Say \"hi\"\n", fields.get(2).get("help").asText());
        // The function entry is expected as its name, an argument list and a code string.
        JsonNode function = fields.get(3).get("validate");
        assertEquals("check", function.get("name").asText());
        assertEquals("[\"value\",\"config\"]", function.get("args").toString());
        assertEquals("return value.length > 0;", function.get("code").asText());
        assertEquals("Failed to load file frontendtest/missing.json", fields.get(4).get("content").asText());
    }

    @Test
    void includesTwoMarkersOnOneLine() {
        String compact = "[{ \"includeFragment\": \"a\" }, { \"includeFragment\": \"b\" }]";
        Map<String, String> files = Map.of("compact", compact, "a", "{ \"name\": \"a\" }", "b", "{ \"name\": \"b\" }");
        // The file map's get serves as the loader and gives null for any name it does not hold.
        String definition = FrontendDefinitionLoader.loadFrontendDefinition("compact", files::get, null);
        // Each marker object is replaced by its fragment's object, in order.
        assertEquals("[{\"name\":\"a\"},{\"name\":\"b\"}]", JSONUtil.asJsonNode(definition).toString());
    }
}
