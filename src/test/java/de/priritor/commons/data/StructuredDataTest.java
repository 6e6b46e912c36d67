/*
 * Checks how StructuredData built from JSON is queried with expressions compiled by prepareFind.
 * These expressions can be dotted paths or closure calls such as collect and findAll, run on
 * either a map root or a list root. It also checks that mergeInto combines nested maps into new
 * data, and that MapStructuredData goes through JSONUtil's Jackson binding and back unchanged.
 */
package de.priritor.commons.data;

import de.priritor.commons.util.JSONUtil;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StructuredDataTest {

    @Test
    void findExpressionsReadPathsListsAndNumbersAndGiveNullForWhatIsMissing() {
        StructuredData data = StructuredData.parseJson(
                "{\"error\":{\"message\":\"denied\"},\"expires_in\":3600,\"value\":[{\"value\":\"a\"},{\"value\":\"b\"}]}");

        assertEquals("denied", data.findString(StructuredData.prepareFind("error.message")));
        // A JSON number comes back as its decimal text, so 3600 reads as "3600".
        assertEquals("3600", data.findString(StructuredData.prepareFind("expires_in")));
        assertEquals(List.of("a", "b"), data.find(StructuredData.prepareFind("value.collect{it.value}")).asStringList());
        // A path that breaks at a missing key gives null from find and empty data from
        // findOrEmpty, with no exception.
        assertNull(data.find(StructuredData.prepareFind("missing.message")));
        assertTrue(data.findOrEmpty(StructuredData.prepareFind("missing")).isEmpty());
    }

    @Test
    void findAllRunsOnAListRoot() {
        ListStructuredData users = StructuredData.parseJson(
                "[{\"USERID\":[\"u1\"],\"GROUPS\":[\"g\"]},{\"USERID\":[\"u2\"]}]").asList();

        // The closure runs on each list element, and only the element whose first USERID is "u2"
        // is kept.
        StructuredData found = users.findOrEmpty(StructuredData.prepareFind("findAll{ it?.USERID?.first() == \"u2\" }"));

        assertEquals(1, found.asList().size());
        assertEquals("u2", found.asList().first().asMap().get("USERID").asList().first().asString());
    }

    @Test
    void mergeIntoMergesNestedMapsWithoutChangingEither() {
        StructuredData claims = StructuredData.parseJson("{\"sub\":\"x\",\"address\":{\"city\":\"A\",\"zip\":\"1\"}}");
        StructuredData userInfo = StructuredData.parseJson("{\"email\":\"x@example.com\",\"address\":{\"city\":\"B\"}}");

        // The receiver's values win: address.city becomes B, zip stays 1, email is added after the
        // existing keys, and the asserts below show that neither input was modified.
        StructuredData merged = userInfo.mergeInto(claims);

        assertEquals("{\"sub\":\"x\",\"address\":{\"city\":\"B\",\"zip\":\"1\"},\"email\":\"x@example.com\"}", JSONUtil.asJson(merged));
        assertEquals("A", claims.asMap().get("address").asMap().get("city").asString());
        assertEquals(1, userInfo.asMap().get("address").asMap().size());
    }

    @Test
    void mapStructuredDataRoundTripsThroughJackson() {
        // Jackson binds the object straight into MapStructuredData, and writing it out again gives
        // the same text with the key order kept.
        MapStructuredData data = JSONUtil.fromJson("{\"a\":[\"1\",\"2\"],\"b\":{\"c\":\"d\"}}", MapStructuredData.class);

        assertEquals(List.of("1", "2"), data.get("a").asStringList());
        assertEquals("{\"a\":[\"1\",\"2\"],\"b\":{\"c\":\"d\"}}", JSONUtil.asJson(data));
    }
}
