package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;

/** Jira (Data Center included) has no read-only mode. */
@JiraComponent
public class JiraReadOnlyModeDetector implements ReadOnlyModeDetector {

    @Override
    public boolean isReadOnlyMode() {
        return false;
    }
}
