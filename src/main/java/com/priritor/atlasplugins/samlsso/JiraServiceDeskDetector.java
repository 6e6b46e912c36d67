package com.priritor.atlasplugins.samlsso;

/**
 * Tells whether the host is a Jira with Service Management (Service Desk).
 */
public interface JiraServiceDeskDetector {

    boolean isJiraServiceDesk();
}
