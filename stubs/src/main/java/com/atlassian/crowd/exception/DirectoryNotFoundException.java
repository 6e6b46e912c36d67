// Stand-in for the Atlassian host API: Crowd's DirectoryNotFoundException.
package com.atlassian.crowd.exception;

/** Thrown when no directory has the id. */
public class DirectoryNotFoundException extends CrowdException {

    public DirectoryNotFoundException(String message) {
        super(message);
    }
}
