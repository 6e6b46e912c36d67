/*
 * Tests for attribute transformation configs: the validator must accept complete or null configs
 * and report each broken part under its JSON pointer path. Configs serialized with Jackson must
 * give the same text after a round trip. The preset lookup must tell which template each config
 * matches. Configs come either from the static factories or from JSON read by parse, so both ways
 * of building them are covered.
 */
package de.priritor.retransform;

import com.fasterxml.jackson.databind.ObjectMapper;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.AttributeTransformationConfigValidator;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.retransform.config.Transformations;
import de.priritor.retransform.frontend.AttributeMappingTemplateMap;
import de.priritor.retransform.frontend.AttributeMappingUtils;
import de.priritor.retransform.frontend.TargetTypeMap;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AttributeTransformationConfigTest {

    private final AttributeTransformationConfigValidator validator = new AttributeTransformationConfigValidator();

    /**
     * Builds configs from JSON text, so tests can supply parts the factories would not produce,
     * such as an empty separator or a regex that does not compile.
     */
    private static AttributeTransformationConfig parse(String json) {
        return JSONUtil.fromJson(json, AttributeTransformationConfig.class);
    }

    @Test
    void validatorAcceptsCompleteConfigs() {
        assertTrue(validator.validate(AttributeTransformationConfig.create("identifier")).isValid());
        assertTrue(validator.validate(AttributeTransformationConfig.createRequired(Target.createSystem("ATTR_FULLNAME"))).isValid());
        // A null config counts as valid, so callers need no null check before validating.
        assertTrue(validator.validate(null).isValid());
    }

    @Test
    void validatorReportsErrorsUnderTheirJsonKeys() {
        // One config with an error in every part. The five expected messages show that errors are
        // collected rather than stopping at the first, and that each is keyed by the JSON pointer
        // of its part, down to /transformations/splitAttribute.
        ValidationResult result = validator.validate(parse("{\"source\": {\"type\": \"GROOVY\", \"code\": \"con.(\"},"
                + "\"target\": {\"type\": \"CROWD\", \"name\": \" \"},"
                + "\"transformations\": {\"splitAttribute\": {\"enabled\": true, \"separator\": \"\"},"
                + "  \"addConstant\": {\"enabled\": true, \"values\": []},"
                + "  \"regexAndReplacement\": {\"enabled\": true, \"regexAndReplacements\": [{\"regex\": \"(a\", \"replacement\": \"\"}]}}}"));
        // toString carries the paths and messages, and it is passed to each assertion so a failure
        // prints the whole report.
        String text = result.toString();
        assertFalse(result.isValid());
        assertTrue(text.contains("/source: The Groovy code does not compile"), text);
        assertTrue(text.contains("/target: Select the attribute to write"), text);
        assertTrue(text.contains("/transformations/splitAttribute: The separator must not be empty"), text);
        assertTrue(text.contains("/transformations/addConstant: Add at least one value"), text);
        assertTrue(text.contains("/transformations/regexAndReplacement: Invalid regex (a"), text);

        // Each source type has its own required field: SINGLE needs a key, FIRST a non-empty keys
        // list and FIELD_COMBINER a template. Each config gets a named target, so only the source
        // error is in question.
        assertTrue(validator.validate(parse("{\"source\": {\"type\": \"SINGLE\"}, \"target\": {\"name\": \"A\"}}"))
                .toString().contains("/source: Select the attribute to read"));
        assertTrue(validator.validate(parse("{\"source\": {\"type\": \"FIRST\", \"keys\": []}, \"target\": {\"name\": \"A\"}}"))
                .toString().contains("/source: Add at least one attribute"));
        assertTrue(validator.validate(parse("{\"source\": {\"type\": \"FIELD_COMBINER\"}, \"target\": {\"name\": \"A\"}}"))
                .toString().contains("/source: The template must not be empty"));
    }

    @Test
    void configSurvivesJsonRoundTrip() throws Exception {
        // The two trailing booleans become readOnly and required, true and false here, as the JSON
        // checked below shows.
        AttributeTransformationConfig config = new AttributeTransformationConfig(Source.createSingle("GROUPS"),
                new Target(Target.Type.SYSTEM, "ATTR_GROUPS"),
                new Transformations(true, new Transformations.RegexAndReplacementWrapper(true,
                        List.of(new RegexAndReplacement("^a(.*)", "$1")), Transformations.DropOption.DROP_VALUE_IF_NOT_APPLIED),
                        new Transformations.SplitAttribute(true, ","), new Transformations.AddConstant(true, List.of("c"))),
                true, false);
        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(config);
        // Only fragments are compared, so the order of other properties does not matter. The
        // SINGLE source writes just its type and key.
        assertTrue(json.contains("\"source\":{\"type\":\"SINGLE\",\"key\":\"GROUPS\"}"), json);
        assertTrue(json.contains("\"target\":{\"type\":\"SYSTEM\",\"name\":\"ATTR_GROUPS\"}"), json);
        assertTrue(json.contains("\"readOnly\":true") && json.contains("\"required\":false"), json);
        AttributeTransformationConfig back = mapper.readValue(json, AttributeTransformationConfig.class);
        assertEquals(config.getSource(), back.getSource());
        assertEquals(config.getTarget(), back.getTarget());
        // Writing the read-back config must give the same text, which catches any field lost or
        // renamed on the way in.
        assertEquals(json, mapper.writeValueAsString(back));

        // A config without transformations still deserializes, and getTransformations is expected
        // to be non-null with regex replacement disabled.
        List<AttributeTransformationConfig> list = JSONUtil.deserializeList(
                "[{\"source\": {\"type\": \"UNMAPPED\"}, \"target\": {\"type\": \"SYSTEM\", \"name\": \"ATTR_NAME\"}, \"required\": true}]",
                AttributeTransformationConfig.class);
        assertEquals(Source.Type.UNMAPPED, list.get(0).getSource().getType());
        assertFalse(list.get(0).getTransformations().getRegexAndReplacement().isEnabled());
    }

    @Test
    void templatesLoadAndNameThePresetsInUse() throws Exception {
        // Templates nest as target type, then target name, then preset name mapped to a source.
        // The outer map adds the connector name above that.
        TargetTypeMap templates = new ObjectMapper().readValue("{\"SYSTEM\": {\"ATTR_EMAIL\": {"
                + "\"mail\": {\"type\": \"SINGLE\", \"key\": \"mail\"}, \"upn\": {\"type\": \"SINGLE\", \"key\": \"userPrincipalName\"}}}}",
                TargetTypeMap.class);
        AttributeMappingTemplateMap map = new AttributeMappingTemplateMap();
        map.put("AzureConnector", templates);
        // The first config reads userPrincipalName into SYSTEM ATTR_EMAIL, which equals the upn
        // preset, so the result is SYSTEM-ATTR_EMAIL to upn rather than mail. The CROWD target has
        // no template and shows up as CROWD-custom0 with value custom instead of under its own
        // name. The required ATTR_FULLNAME config is expected to add no entry at all.
        Map<String, Object> presets = AttributeMappingUtils.getMatchingPresetsForAnalytics(List.of(
                new AttributeTransformationConfig(Source.createSingle("userPrincipalName"), Target.createSystem("ATTR_EMAIL"), false, true),
                new AttributeTransformationConfig(Source.createSingle("x"), new Target(Target.Type.CROWD, "secret_attr"), false, false),
                AttributeTransformationConfig.createRequired(Target.createSystem("ATTR_FULLNAME"))), "AzureConnector", map);
        assertEquals(Map.of("SYSTEM-ATTR_EMAIL", "upn", "CROWD-custom0", "custom"), presets);
    }
}
