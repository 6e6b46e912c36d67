package com.priritor.atlasplugins.samlsso;

/**
 * The Atlassian product the plug-in runs in.
 */
public enum HostProduct {
    JIRA, CONFLUENCE, BAMBOO
}
