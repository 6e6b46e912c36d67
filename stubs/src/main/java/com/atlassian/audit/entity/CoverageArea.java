// Stand-in for the Atlassian host API: atlassian-audit's CoverageArea, not the real one.
package com.atlassian.audit.entity;

/** The area of the audit log an event belongs to (only the areas the plug-in uses). */
public enum CoverageArea {
    ECOSYSTEM,
    SECURITY
}
