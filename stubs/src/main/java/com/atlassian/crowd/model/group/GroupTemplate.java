// Stand-in for the Atlassian host API: Crowd's group for adding.
package com.atlassian.crowd.model.group;

/** A group to add. */
public class GroupTemplate implements Group {

    private final String name;
    private final long directoryId;

    public GroupTemplate(String name, long directoryId) {
        this.name = name;
        this.directoryId = directoryId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }
}
