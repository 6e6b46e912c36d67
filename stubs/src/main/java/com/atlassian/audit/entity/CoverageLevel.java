// Stand-in for the Atlassian host API: atlassian-audit's CoverageLevel, not the real one.
package com.atlassian.audit.entity;

/** The coverage level at which an event is logged (only the levels the plug-in uses). */
public enum CoverageLevel {
    BASE,
    FULL
}
