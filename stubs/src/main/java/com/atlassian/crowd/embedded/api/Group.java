// Stand-in for the Atlassian host API: Crowd's group.
package com.atlassian.crowd.embedded.api;

/** A group. Names are case-insensitive. */
public interface Group {

    String getName();
}
