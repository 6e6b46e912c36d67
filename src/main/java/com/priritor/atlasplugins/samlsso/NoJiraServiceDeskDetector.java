package com.priritor.atlasplugins.samlsso;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;

/** Confluence and Bamboo are never a Jira Service Management. */
@ConfluenceComponent
@BambooComponent
public class NoJiraServiceDeskDetector implements JiraServiceDeskDetector {

    @Override
    public boolean isJiraServiceDesk() {
        return false;
    }
}
