// Stand-in for the Atlassian host API: Crowd's model group.
package com.atlassian.crowd.model.group;

/** A group of one directory. */
public interface Group extends com.atlassian.crowd.embedded.api.Group {

    long getDirectoryId();
}
