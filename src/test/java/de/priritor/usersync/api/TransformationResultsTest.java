/*
 * Unit tests, with no host, of TransformationResults and the result types that carry it. They
 * check whether a single drop-all attribute result marks the whole set, how the passthrough
 * factories merge connector and auxiliary attributes, and that SyncUserResult and
 * SyncSingleUserResult come back intact from a round trip through JSONUtil's asJson and fromJson.
 */
package de.priritor.usersync.api;

import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.JSONUtil;
import de.priritor.retransform.api.AttributeTransformationResult;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TransformationResultsTest {

    @Test
    void oneDropAllResultFiltersTheUserAndResultsSurviveJson() {
        // LinkedHashMap keeps insertion order; the map is changed later, so the first create sees
        // only ATTR_NAME.
        final Map<String, AttributeTransformationResult> results = new LinkedHashMap<>();
        results.put("ATTR_NAME", AttributeTransformationResult.of(Collections.singletonList("jdoe")));
        final Map<String, List<String>> attributes = Collections.singletonMap("ATTR_NAME", Collections.singletonList("jdoe"));
        assertFalse(TransformationResults.create(results, attributes).isDropAll());
        assertFalse(TransformationResults.createEmptyNonDrop().isDropAll());

        // Adding one dropAll result is enough to flip isDropAll, even while ATTR_NAME still holds
        // a value.
        results.put("ATTR_GROUPS", AttributeTransformationResult.dropAll());
        final TransformationResults dropAll = TransformationResults.create(results);
        assertTrue(dropAll.isDropAll());

        // Round trip through JSON: the drop-all flag and the ATTR_NAME values both survive.
        final SyncUserResult read = JSONUtil.fromJson(JSONUtil.asJson(SyncUserResult.create(dropAll)), SyncUserResult.class);
        assertTrue(read.getTransformationResults().isDropAll());
        assertEquals(Collections.singletonList("jdoe"), read.getTransformationResults().getResults().get("ATTR_NAME").getValues());
    }

    @Test
    void passthroughTakesTheConnectorsValuesBeforeTheAuxiliaryOnes() {
        final MapStructuredData connector = StructuredData.create();
        connector.put("ATTR_NAME", "jdoe");
        connector.put("ATTR_GROUPS", Arrays.asList("a", "b"));
        final MapStructuredData aux = StructuredData.create();
        aux.put("ATTR_NAME", "other");
        aux.put("ATTR_EMAIL", "jdoe@example.com");

        // On a clash the connector's value wins (ATTR_NAME stays jdoe, not other), keys only in
        // the auxiliary data such as ATTR_EMAIL are still added, and single values become
        // one-element lists.
        final TransformationResults passthrough = TransformationResults.createPassthrough(connector, aux);
        assertEquals(Collections.singletonList("jdoe"), passthrough.getTransformedAttributes().get("ATTR_NAME"));
        assertEquals(Arrays.asList("a", "b"), passthrough.getTransformedAttributes().get("ATTR_GROUPS"));
        assertEquals(Collections.singletonList("jdoe@example.com"), passthrough.getTransformedAttributes().get("ATTR_EMAIL"));

        // The single-attribute variant keeps the same order; with null auxiliary data and a
        // missing attribute its first value is null.
        assertEquals("jdoe", TransformationResults.createPasstrough(connector, aux, "ATTR_NAME").getFirstValue());
        assertEquals("jdoe@example.com", TransformationResults.createPasstrough(connector, aux, "ATTR_EMAIL").getFirstValue());
        assertNull(TransformationResults.createPasstrough(connector, null, "ATTR_FULLNAME").getFirstValue());
    }

    @Test
    void aSingleUserResultKeepsItsUserAttributesThroughJson() {
        final Map<String, Object> userAttributes = new HashMap<>();
        userAttributes.put("mail", "jdoe@example.com");

        // A pre-filtered result carries only the user attributes; after JSON both the PREFILTERED
        // status and the equal attribute map come back.
        final SyncSingleUserResult read = JSONUtil.fromJson(JSONUtil.asJson(SyncSingleUserResult.createPreFiltered(userAttributes)),
                SyncSingleUserResult.class);

        assertEquals(SyncSingleUserResult.Status.PREFILTERED, read.getStatus());
        assertEquals(userAttributes, read.getUserAttributes());
    }
}
