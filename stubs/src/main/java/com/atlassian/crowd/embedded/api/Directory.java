// Stand-in for the Atlassian host API: Crowd's user directory.
package com.atlassian.crowd.embedded.api;

import java.util.Map;
import java.util.Set;

/** A user directory; directories are ordered by position, the first one's user of a name wins. */
public interface Directory {

    Long getId();

    String getName();

    String getDescription();

    boolean isActive();

    DirectoryType getType();

    Set<OperationType> getAllowedOperations();

    Map<String, String> getAttributes();
}
