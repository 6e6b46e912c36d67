/*
 * Runs attribute transformers built by the config translator against one fixed StructuredData
 * record and checks the resulting values. The values helper wraps a source and optional
 * transformations into a config for target T. It translates that config with the default top-level
 * key con and uses the single transformer that comes out. Other tests call the translator directly
 * to cover per-target filters, static values, profile prefixes and Groovy sources. The Groovy
 * results DROP and DROP_ALL come back as flags on the result.
 */
package de.priritor.retransform;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.AttributeTransformationConfigTranslator;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.retransform.config.Transformations;
import de.priritor.retransform.config.Transformations.DropOption;
import de.priritor.retransform.config.Transformations.RegexAndReplacementWrapper;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AttributeTransformerTest {

    /**
     * Under con are the user fields, with an empty dept, a list, a string joined by semicolons, a
     * nested object and a list of objects. saml has a key full of dots and slashes, and existing
     * holds a value under a target-like name.
     */
    private static final StructuredData DATA = StructuredData.parseJson("{"
            + "\"con\": {\"mail\": \"Ann@Example.org\", \"givenName\": \"Ann\", \"surname\": \"Lee\", \"dept\": \"\","
            + "  \"groups\": [\"sso-Dev\", \"sso-Ops\", \"Staff\"], \"roles\": \"a; b;c\","
            + "  \"manager\": {\"mail\": \"boss@example.org\"}, \"emails\": [{\"value\": \"a@x\"}, {\"value\": \"b@x\"}]},"
            + "\"saml\": {\"http://schemas.example/claims/upn\": \"ann@corp\"},"
            + "\"existing\": {\"ATTR_GROUPS\": [\"old\"]}}");

    /**
     * The translated map holds one entry for this config, so taking the first transformer in
     * transform gives this config's values.
     */
    private static List<String> values(Source source, Transformations transformations) throws TransformationFailedException {
        AttributeTransformationConfig config = new AttributeTransformationConfig(source, Target.createSystem("T"), transformations, false, false);
        return transform(List.of(config), new AttributeTransformationConfigTranslator(List.of(config))).getValues();
    }

    private static AttributeTransformationResult transform(List<AttributeTransformationConfig> configs,
                                                           AttributeTransformationConfigTranslator translator) throws TransformationFailedException {
        // With con as default top-level key, a bare key such as mail resolves inside con.
        // transform takes whichever entry the map yields first, so callers must pass configs that
        // give a single transformer.
        Map<String, AttributeTransformer> map = translator.withDefaultTopLevelKey("con").translate();
        return map.values().iterator().next().transform(DATA);
    }

    private static Source json(String source) {
        return JSONUtil.fromJson(source, Source.class);
    }

    /**
     * Lowercasing, splitting and constants are off, so only the regex step runs. The varargs are
     * read as regex, then replacement.
     */
    private static Transformations regex(DropOption dropOption, String... regexAndReplacement) {
        return new Transformations(false, new RegexAndReplacementWrapper(true,
                List.of(new RegexAndReplacement(regexAndReplacement[0], regexAndReplacement[1])), dropOption), null, null);
    }

    @Test
    void sourcesFindFieldsByDefaultKeyPathOrLiteralName() throws Exception {
        assertEquals(List.of("Ann@Example.org"), values(Source.createSingle("mail"), null));
        // A key may also start with the top-level object itself, so con.mail and mail reach the
        // same field.
        assertEquals(List.of("Ann@Example.org"), values(Source.createSingle("con.mail"), null));
        assertEquals(List.of("boss@example.org"), values(Source.createSingle("manager.mail"), null));
        // A path through a list of objects collects the field of each element, in list order.
        assertEquals(List.of("a@x", "b@x"), values(Source.createSingle("emails.value"), null));
        // After the top-level key the rest is taken as one literal name, so the dots and slashes
        // of the claim URI are not treated as path steps.
        assertEquals(List.of("ann@corp"), values(Source.createSingle("saml.http://schemas.example/claims/upn"), null));
        assertEquals(List.of("old"), values(Source.createSingle("existing.ATTR_GROUPS"), null));
        // A missing field gives an empty list, not an error.
        assertEquals(List.of(), values(Source.createSingle("missing"), null));
        // FIRST takes the first key that has a value. dept is empty and nickName missing, so both
        // are skipped and givenName wins.
        assertEquals(List.of("Ann"), values(json("{\"type\": \"FIRST\", \"keys\": [\"dept\", \"nickName\", \"givenName\"]}"), null));
        assertEquals(List.of("Ann Lee"), values(json("{\"type\": \"FIELD_COMBINER\", \"template\": \"${givenName} ${con.surname}\"}"), null));
        // A template with a missing placeholder yields no value at all, rather than the leftover
        // space.
        assertEquals(List.of(), values(json("{\"type\": \"FIELD_COMBINER\", \"template\": \"${nickName} \"}"), null));
    }

    @Test
    void stepsRunInOrder() throws Exception {
        assertEquals(List.of("ann@example.org"), values(Source.createSingle("mail"), new Transformations(true, null, null, null)));
        Transformations split = new Transformations(false, null, new Transformations.SplitAttribute(true, ";"), null);
        // Splitting a; b;c on the semicolon trims the parts, giving a, b and c.
        assertEquals(List.of("a", "b", "c"), values(Source.createSingle("roles"), split));
        Transformations add = new Transformations(false, null, null, new Transformations.AddConstant(true, List.of("x", "Staff")));
        // Constants go after the source values, and Staff, already present, is not added twice.
        assertEquals(List.of("sso-Dev", "sso-Ops", "Staff", "x"), values(Source.createSingle("groups"), add));
        Transformations all = new Transformations(true, new RegexAndReplacementWrapper(true,
                List.of(new RegexAndReplacement("^sso-(.*)$", "$1")), DropOption.DROP_VALUE_IF_NOT_APPLIED),
                new Transformations.SplitAttribute(true, ";"), new Transformations.AddConstant(true, List.of("sso-all")));
        // Trace: roles split to a, b and c, and the constant adds sso-all. The regex then keeps
        // only values it matched, so a, b and c are dropped and sso-all becomes all. The rewritten
        // constant shows that the regex runs after the constants are added.
        assertEquals(List.of("all"), values(Source.createSingle("roles"), all));
    }

    @Test
    void regexDropsUnmatchedValuesOnlyWhenAsked() throws Exception {
        // With DROP_VALUE_IF_NOT_APPLIED, Staff does not match and is dropped. With NONE it passes
        // through unchanged.
        assertEquals(List.of("Dev", "Ops"), values(Source.createSingle("groups"), regex(DropOption.DROP_VALUE_IF_NOT_APPLIED, "^sso-(.*)$", "$1")));
        assertEquals(List.of("Dev", "Ops", "Staff"), values(Source.createSingle("groups"), regex(DropOption.NONE, "^sso-(.*)$", "$1")));
        // A value counts as matched even when the replacement leaves it the same, and the regex
        // need not cover the whole value. Dev is found inside sso-Dev, which stays as is.
        assertEquals(List.of("sso-Dev"), values(Source.createSingle("groups"), regex(DropOption.DROP_VALUE_IF_NOT_APPLIED, "Dev", "Dev")));
        // A regex that does not compile surfaces as TransformationFailedException when
        // transforming.
        assertThrows(TransformationFailedException.class, () -> values(Source.createSingle("mail"), regex(DropOption.NONE, "(a", "")));
    }

    @Test
    void translatorFiltersPerTargetAndAddsStaticValues() throws Exception {
        List<AttributeTransformationConfig> groups = List.of(new AttributeTransformationConfig(Source.createSingle("groups"),
                Target.createSystem("ATTR_GROUPS"), false, true));
        // Trace for sso-Dev, sso-Ops and Staff: keeping values that match sso-.* leaves sso-Dev
        // and sso-Ops. Removing those that match .*Ops leaves sso-Dev, and the static value users
        // is appended last.
        AttributeTransformationResult filtered = transform(groups, new AttributeTransformationConfigTranslator(groups)
                .withHandleValuesAsExpressions(true)
                .withRemoveValuesNotMatchingAnyOfThese(Map.of("ATTR_GROUPS", List.of("sso-.*")))
                .withRemoveValuesMatchingAnyOfThese(Map.of("ATTR_GROUPS", List.of(".*Ops")))
                .withAddTheseStaticValues(Map.of("ATTR_GROUPS", List.of("users"))));
        assertEquals(List.of("sso-Dev", "users"), filtered.getValues());
        assertEquals("sso-Dev", filtered.getFirstValue());

        // Drop-all is set when no value matches any listed pattern. No group starts with admins,
        // while sso-D.* matches sso-Dev.
        assertTrue(transform(groups, new AttributeTransformationConfigTranslator(groups).withHandleValuesAsExpressions(true)
                .withDropAllIfValuesDontMatchAnyOfThese(Map.of("ATTR_GROUPS", List.of("admins.*")))).isDropAll());
        assertFalse(transform(groups, new AttributeTransformationConfigTranslator(groups).withHandleValuesAsExpressions(true)
                .withDropAllIfValuesDontMatchAnyOfThese(Map.of("ATTR_GROUPS", List.of("sso-D.*")))).isDropAll());
        // without expressions, list entries are literal values
        assertTrue(transform(groups, new AttributeTransformationConfigTranslator(groups)
                .withDropAllIfValuesDontMatchAnyOfThese(Map.of("ATTR_GROUPS", List.of("sso-D.*")))).isDropAll());
    }

    @Test
    void translatorKeysTargetsByNameForThisProduct() throws Exception {
        List<AttributeTransformationConfig> configs = List.of(
                new AttributeTransformationConfig(Source.createSingle("mail"), Target.createSystem("ATTR_EMAIL"), false, true),
                new AttributeTransformationConfig(Source.createSingle("dept"), Target.createSystem("CONFLUENCE.CP.department"), false, false),
                AttributeTransformationConfig.createRequired(Target.createSystem("ATTR_FULLNAME")));
        // The profile prefix keeps unprefixed targets and those carrying its own prefix. The
        // target under another prefix and the required ATTR_FULLNAME config are expected to yield
        // no key. Static values get transformers of their own, even for targets that no config
        // names.
        Map<String, AttributeTransformer> map = new AttributeTransformationConfigTranslator(configs).withProfilePrefix("JIRA")
                .withAddTheseStaticValues(Map.of("JIRA.ATTR_ORGANIZATIONS", List.of("Customers"), "ATTR_GROUPS_TO_KEEP", List.of(".*")))
                .translate();
        assertEquals(Set.of("ATTR_EMAIL", "JIRA.ATTR_ORGANIZATIONS", "ATTR_GROUPS_TO_KEEP"), map.keySet());
        assertEquals(List.of("Customers"), map.get("JIRA.ATTR_ORGANIZATIONS").transform(DATA).getValues());
        assertTrue(map.get("ATTR_EMAIL").transform(DATA).isEmpty(), "no default top-level key: mail is not at the top");
    }

    @Test
    void groovySourceSeesTopLevelKeysAndMayDrop() throws Exception {
        // Groovy sees each top-level key of the record as a variable, so con and saml are in
        // scope.
        assertEquals(List.of("a@x", "b@x"), values(Source.createGroovy("con.emails.collect { it.value }"), null));
        assertEquals(List.of("ann@corp"), values(Source.createGroovy("saml['http://schemas.example/claims/upn']"), null));
        // List results become strings: the GString gives Ann Lee, the number 3 becomes the text 3,
        // and null elements are dropped. An Object array is handled the same way.
        assertEquals(List.of("Ann Lee", "3"), values(Source.createGroovy("[\"$con.givenName $con.surname\", 1 + 2, null]"), null));
        assertEquals(List.of("Ann Lee", "3"), values(Source.createGroovy("[con.givenName + ' Lee', null, 3] as Object[]"), null));
        // DROP_ALL and DROP are names the script can return. With no aux key the whole attribute
        // is dropped, and with aux lacking a name the Elvis operator falls through to DROP.
        AttributeTransformationConfig aux = new AttributeTransformationConfig(Source.createGroovy(
                "if (aux == null) return DROP_ALL\nreturn aux.name ?: DROP"), Target.createSystem("ATTR_NAME"), false, false);
        AttributeTransformer transformer = AttributeTransformationConfigTranslator.translate(aux, false, null);
        assertTrue(transformer.transform(StructuredData.create()).isDropAll());
        assertTrue(transformer.transform(StructuredData.parseJson("{\"aux\": {}}")).isDrop());
        assertEquals("x", transformer.transform(StructuredData.parseJson("{\"aux\": {\"name\": \"x\"}}")).getFirstValue());
        // A runtime exception in the script and code that does not compile both come out as
        // TransformationFailedException.
        assertThrows(TransformationFailedException.class, () -> values(Source.createGroovy("throw new IllegalStateException('no')"), null));
        assertThrows(TransformationFailedException.class, () -> values(Source.createGroovy("con.("), null));
    }

    @Test
    void createReadsOneTopLevelField() throws Exception {
        // create builds a config that reads the named field, and this record holds it at the root.
        AttributeTransformer transformer = AttributeTransformationConfigTranslator.translate(AttributeTransformationConfig.create("identifier"), false, null);
        assertEquals("jdoe", transformer.transform(StructuredData.parseJson("{\"identifier\": \"jdoe\"}")).getFirstValue());
    }
}
