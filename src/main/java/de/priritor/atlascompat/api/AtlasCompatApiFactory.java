package de.priritor.atlascompat.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.inject.Named;

/**
 * Tells which optional host APIs the running host offers, so that callers use them only where they exist.
 */
@Named
public class AtlasCompatApiFactory {

    private static final Logger logger = LoggerFactory.getLogger(AtlasCompatApiFactory.class);
    static final String AUDIT_SERVICE_CLASS = "com.atlassian.audit.api.AuditService";

    /**
     * @return whether the host's audit API ({@code com.atlassian.audit.api.AuditService}) can be loaded
     */
    public boolean isAuditApiAvailable() {
        try {
            Class.forName(AUDIT_SERVICE_CLASS, false, AtlasCompatApiFactory.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            logger.debug("The audit API is not available: {}", e.toString());
            return false;
        }
    }
}
