// Stand-in for the Atlassian host API: atlassian-audit's AuditService, not the real one.
package com.atlassian.audit.api;

import com.atlassian.audit.entity.AuditEvent;

import javax.annotation.Nonnull;

/** Writes events to the host's audit log. */
public interface AuditService {

    void audit(@Nonnull AuditEvent event);
}
