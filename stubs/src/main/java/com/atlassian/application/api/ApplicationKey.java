// Stand-in for the Atlassian host API: the key of an application (e.g. jira-servicedesk).
package com.atlassian.application.api;

import java.util.Objects;

/** The key of an application of the host, e.g. {@code jira-software}. */
public final class ApplicationKey {

    private final String key;

    private ApplicationKey(String key) {
        this.key = key;
    }

    public static ApplicationKey valueOf(String key) {
        return new ApplicationKey(key);
    }

    public String value() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationKey && ((ApplicationKey) o).key.equals(key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key);
    }

    @Override
    public String toString() {
        return key;
    }
}
