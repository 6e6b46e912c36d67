// Stand-in for the Atlassian host API: Crowd's directory types.
package com.atlassian.crowd.embedded.api;

/** The kind of a directory. */
public enum DirectoryType {
    /** Users and groups stored by the host itself. */
    INTERNAL
}
