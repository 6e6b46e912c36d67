/*
 * Checks the SCIM helpers directly, with no host: query parameter parsing in ScimRequestUtils, how
 * PatchRequest splits a PATCH body into single operations, the JSON of an empty ListResponse, and
 * equality of UserOrGroupRef. Errors are checked by the scimType of the BadRequestException, the
 * same value that ends up in SCIM error bodies.
 */
package de.priritor.usersync.builtin.scim.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.filters.FilterType;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.builtin.scim.UserOrGroupRef;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The rules the SCIM jobs rest on: query parameters, PATCH bodies and the list answer.
 */
class ScimRulesTest {

    @Test
    void readsPagingFilterAndAttributeParameters() throws Exception {
        // The 1-based startIndex becomes a 0-based offset, with anything below 1 clamped: 0 and 1
        // both give 0, and 5 gives 4.
        assertEquals(List.of(0, 0, 4), List.of(ScimRequestUtils.parseStartIndex(0), ScimRequestUtils.parseStartIndex(1),
                ScimRequestUtils.parseStartIndex(5)));
        // A negative count is clamped to 0, while a positive one is kept.
        assertEquals(List.of(0, 7), List.of(ScimRequestUtils.parseCount(-3), ScimRequestUtils.parseCount(7)));
        // A blank filter means no filter, not an error.
        assertNull(ScimRequestUtils.parseFilter(" "));
        assertEquals(FilterType.EQUAL, ScimRequestUtils.parseFilter("userName eq \"a\"").getFilterType());
        // A filter that does not parse throws with scimType invalidFilter.
        BadRequestException invalid = assertThrows(BadRequestException.class, () -> ScimRequestUtils.parseFilter("userName !! a"));
        assertEquals("invalidFilter", invalid.getScimError().getScimType());
        // The list is split at commas and trimmed, and empty entries are dropped; null gives an
        // empty set.
        assertEquals(Set.of("emails", "name.givenName"), ScimRequestUtils.parseMultiValuedAttributes(" emails,, name.givenName "));
        assertEquals(Set.of(), ScimRequestUtils.parseMultiValuedAttributes(null));
    }

    @Test
    void splitsPatchOperations() throws Exception {
        // Op names in any case are read, and the one without a path has its object value split
        // into one operation per attribute.
        PatchRequest request = PatchRequest.fromJson("{\"Operations\": [{\"op\": \"Replace\", \"value\": {\"displayName\": \"A\", \"active\": false}},"
                + " {\"op\": \"ADD\", \"path\": \"groups\", \"value\": [{\"value\": \"g\"}]}, {\"op\": \"remove\", \"path\": \"title\"}]}");
        // The expected list shows the object's order being kept, false turned into the string
        // "false", and a remove without a value given {}.
        assertEquals(List.of("REPLACE displayName \"A\"", "REPLACE active \"false\"", "ADD groups [{\"value\":\"g\"}]", "REMOVE title {}"),
                request.getOperations().stream()
                        .map(op -> op.getOp() + " " + op.getPath() + " " + JSONUtil.asJson(StructuredData.toPlain(op.getValue())))
                        .collect(Collectors.toList()));
        // An operation without op is refused with invalidValue.
        BadRequestException noOp = assertThrows(BadRequestException.class, () -> PatchRequest.fromJson("{\"Operations\": [{\"path\": \"x\"}]}"));
        assertEquals("invalidValue", noOp.getScimError().getScimType());
        // An op with neither a path nor an object value has no target and is refused with
        // noTarget.
        BadRequestException noTarget = assertThrows(BadRequestException.class,
                () -> PatchRequest.fromJson("{\"Operations\": [{\"op\": \"add\", \"value\": \"no map\"}]}"));
        assertEquals("noTarget", noTarget.getScimError().getScimType());
    }

    @Test
    void writesListResponsesAndMemberReferences() {
        // An empty response for offset 2 writes startIndex 3, the 1-based form, with totalResults
        // and itemsPerPage both 0.
        assertEquals("{\"schemas\":[\"urn:ietf:params:scim:api:messages:2.0:ListResponse\"],\"totalResults\":0,\"itemsPerPage\":0,"
                + "\"startIndex\":3,\"Resources\":[]}", JSONUtil.asJson(ListResponse.createEmptyListResponse(2)));
        // References are equal by kind and value: the two user refs to x collapse into one, while
        // the group ref to x stays apart, so the set holds 2.
        assertEquals(2, new HashSet<>(List.of(UserOrGroupRef.createUserRef("x"), UserOrGroupRef.createGroupRef("x"), UserOrGroupRef.createUserRef("x"))).size());
    }
}
