/*
 * Checks JSONUtil.applyPatch, which applies JSON Patch operations, and JSONUtil.applyMergePatch,
 * which applies a JSON Merge Patch. Each returns a new node and leaves its target equal to a fresh
 * parse of the same text. Checks also DiffUtil.diff, which lists each changed leaf by JSON Pointer
 * with its old and new value.
 */
package de.priritor.commons.util;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JSONUtilTest {

    private static final String CONFIG = "{\"name\":\"c\",\"schedule\":{\"cron\":\"0 0 * * * ?\",\"on\":true},\"groups\":[\"a\"]}";

    @Test
    void jsonPatchAppliesOperationsAndLeavesItsTargetUnchanged() throws Exception {
        JsonNode existing = JSONUtil.asJsonNode(CONFIG);

        // "/groups/-" appends to the end of the array, so ["a"] becomes ["a","b"].
        JsonNode patched = JSONUtil.applyPatch(existing, JSONUtil.asJsonNode(
                "[{\"op\":\"replace\",\"path\":\"/name\",\"value\":\"d\"},{\"op\":\"add\",\"path\":\"/groups/-\",\"value\":\"b\"}]"));

        assertEquals("{\"name\":\"d\",\"schedule\":{\"cron\":\"0 0 * * * ?\",\"on\":true},\"groups\":[\"a\",\"b\"]}", patched.toString());
        assertEquals(JSONUtil.asJsonNode(CONFIG), existing);
        // /name is "c", not "other", so the "test" operation fails and the whole patch throws
        // JsonPatchFailedException.
        assertThrows(JSONUtil.JsonPatchFailedException.class, () -> JSONUtil.applyPatch(existing,
                JSONUtil.asJsonNode("[{\"op\":\"test\",\"path\":\"/name\",\"value\":\"other\"}]")));
    }

    @Test
    void mergePatchMergesObjectsRemovesNullsAndLeavesItsTargetUnchanged() throws Exception {
        JsonNode existing = JSONUtil.asJsonNode(CONFIG);

        // Nested objects merge key by key, so cron is kept and on becomes false, while a null
        // value removes groups entirely.
        JsonNode patched = JSONUtil.applyMergePatch(existing, JSONUtil.asJsonNode("{\"schedule\":{\"on\":false},\"groups\":null}"));

        assertEquals("{\"name\":\"c\",\"schedule\":{\"cron\":\"0 0 * * * ?\",\"on\":false}}", patched.toString());
        assertEquals(JSONUtil.asJsonNode(CONFIG), existing);
    }

    @Test
    void diffListsChangedValuesByJsonPointer() {
        List<DiffUtil.Change> changes = DiffUtil.diff(CONFIG, "{\"name\":\"c\",\"schedule\":{\"cron\":\"0 5 * * * ?\",\"on\":true},\"groups\":[\"a\",\"b\"]}");

        // Each change prints as "pointer: old -> new"; an added array element has null as its old
        // value, and unchanged name and on are left out.
        assertEquals("[/schedule/cron: 0 0 * * * ? -> 0 5 * * * ?, /groups/1: null -> b]", changes.toString());
    }
}
