// Stand-in for the Atlassian host API: Jira's group picker search.
package com.atlassian.jira.bc.group.search;

import com.atlassian.crowd.embedded.api.Group;

import javax.annotation.Nullable;

/** Finds Jira's groups. */
public interface GroupPickerSearchService {

    /** The group of the name (ignoring case), or null. */
    @Nullable
    Group getGroupByName(String name);
}
