// Stand-in for the Atlassian host API: Crowd's multi-valued attributes of a user or group.
package com.atlassian.crowd.embedded.api;

import java.util.Set;

import javax.annotation.Nullable;

/** Multi-valued attributes: each key has one or more values. */
public interface Attributes {

    /** The values of the key, or {@code null} if it has none. */
    @Nullable
    Set<String> getValues(String key);

    /** One of the values of the key, or {@code null} if it has none. */
    @Nullable
    String getValue(String key);

    Set<String> getKeys();
}
