/*
 * Checks how AuditLogUtil.toChangedValues turns DiffUtil changes between two JSON documents into
 * audit ChangedValues. The second argument holds path patterns whose changes, and the changes
 * below them, are dropped. The third lists paths whose old and new values are replaced by
 * REDACTED.
 */
package de.priritor.usersync.auditlog;

import com.atlassian.audit.entity.ChangedValue;

import de.priritor.commons.util.DiffUtil;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuditLogUtilTest {

    @Test
    void changesAreIgnoredOrRedactedByPathPatternsAlsoBelowThePath() {
        // Every leaf differs between the two documents, so each leaf path yields one change.
        final List<DiffUtil.Change> changes = DiffUtil.diff(
                "{\"name\": \"a\", \"clientSecret\": \"old\", \"apiToken\": null, \"status\": {\"lastUpdated\": 1, \"count\": 2},"
                        + " \"idps\": [{\"lastReload\": 1, \"url\": \"x\"}]}",
                "{\"name\": \"b\", \"clientSecret\": \"new\", \"apiToken\": \"t\", \"status\": {\"lastUpdated\": 3, \"count\": 4},"
                        + " \"idps\": [{\"lastReload\": 2, \"url\": \"y\"}]}");

        // "\\/status" drops both lastUpdated and count under /status. The idps pattern drops only
        // lastReload, so /idps/0/url stays. The kept values follow the diff's order.
        final List<ChangedValue> values = AuditLogUtil.toChangedValues(changes,
                Arrays.asList("\\/status", "\\/idps\\/[0-9]+\\/lastReload"), Arrays.asList("/clientSecret", "/apiToken"));

        assertEquals(Arrays.asList("/name", "/clientSecret", "/apiToken", "/idps/0/url"),
                values.stream().map(ChangedValue::getI18nKey).collect(Collectors.toList()));
        assertEquals("a", values.get(0).getFrom());
        assertEquals("b", values.get(0).getTo());
        assertEquals(AuditLogUtil.REDACTED, values.get(1).getFrom());
        assertEquals(AuditLogUtil.REDACTED, values.get(1).getTo());
        // Redaction applies only to a value that exists: the unset old token stays null while the
        // new one is redacted.
        assertNull(values.get(2).getFrom(), "a secret that was not set stays empty");
        assertEquals(AuditLogUtil.REDACTED, values.get(2).getTo());

        // ".*" drops every change. "/nam" drops none, since it must not match "/name" as a prefix.
        assertTrue(AuditLogUtil.toChangedValues(changes, Collections.singletonList(".*"), Collections.emptyList()).isEmpty());
        assertEquals(changes.size(), AuditLogUtil.toChangedValues(changes, Collections.singletonList("/nam"), Collections.emptyList()).size(),
                "a pattern must match a whole path segment, not a prefix of it");
    }
}
