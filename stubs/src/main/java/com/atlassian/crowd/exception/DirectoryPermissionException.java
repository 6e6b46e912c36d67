// Stand-in for the Atlassian host API: Crowd's DirectoryPermissionException.
package com.atlassian.crowd.exception;

/** Thrown when the directory does not allow the change. */
public class DirectoryPermissionException extends CrowdException {

    public DirectoryPermissionException(String message) {
        super(message);
    }
}
